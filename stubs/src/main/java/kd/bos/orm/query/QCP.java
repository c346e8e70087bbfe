package kd.bos.orm.query;

/**
 * Stand-in for the platform: the compare operators of a {@link QFilter}.
 */
public class QCP {

    public static final String equals = "=";

    public static final String not_equals = "<>";

    public static final String large_than = ">";

    public static final String large_equals = ">=";

    public static final String less_than = "<";

    public static final String less_equals = "<=";

    public static final String in = "in";

    public static final String not_in = "not in";
}
