package kd.bos.entity.report;

/**
 * Stand-in for the platform: one named value of a report's filter.
 */
public class FilterItemInfo {

    private final String propName;

    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
