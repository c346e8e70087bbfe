/*
 * Each append call adds its "?" markers and their values together, so getParams stays in step with
 * the placeholders in getSql.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform: SQL text built in parts, with its parameters.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String part, Object... partParams) {
        sql.append(part);
        Collections.addAll(params, partParams);
        return this;
    }

    /** Appends "column in (?,…)" with one parameter per value. */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        String separator = "";
        sql.append(column).append(" in (");
        for (Object value : values) {
            sql.append(separator).append('?');
            params.add(value);
            separator = ",";
        }
        sql.append(")");
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
