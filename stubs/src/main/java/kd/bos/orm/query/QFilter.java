/*
 * Evaluates a filter's own condition first, then folds in each nest in the order it was added;
 * and/or change and return the same instance rather than a new one. A sqlExpress filter reruns its
 * query on route "sys" at every test and matches against the first column of the rows. compare
 * turns numbers into BigDecimal, so 1, 1L and 1.0 are equal; dates compare by time, and anything
 * else compares as strings. A null value is false against everything except a Boolean, where it
 * counts as FALSE; "not in" is false for a null value; an unknown operator throws.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform: a condition "property compare value" with and/or nests, evaluated in
 * memory against entity objects. Nests join left to right: a.or(b).and(c) is (a or b) and c.
 * A path through an entry matches when any row matches; an entity object compares by its pk.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private String sql;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The property's value is in the ids the SQL returns. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        QFilter filter = new QFilter(property, cp, null);
        filter.sql = sql;
        return filter;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(filter, "and"));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(filter, "or"));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the object matches every filter; null or empty filters match all. */
    public static boolean matchAll(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (QFilterNest nest : nests) {
            boolean nested = nest.getFilter().test(object);
            result = "and".equals(nest.op) ? result && nested : result || nested;
        }
        return result;
    }

    private boolean testSelf(DynamicObject object) {
        Object expected = value;
        if (sql != null) {
            Set<Object> ids = new HashSet<>();
            try (DataSet dataSet = DB.queryDataSet(QFilter.class.getName(), DBRoute.of("sys"), sql)) {
                for (Row row : dataSet) {
                    ids.add(row.get(0));
                }
            }
            expected = ids;
        }
        List<Object> candidates = new ArrayList<>();
        resolve(object, property.split("\\."), 0, candidates);
        for (Object candidate : candidates) {
            if (compare(candidate, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    /** Every value the path reaches: one per row where it passes through an entry. */
    public static void resolve(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                resolve(row, path, index, out);
            }
        } else if (index == path.length) {
            out.add(current);
        } else if (current instanceof DynamicObject) {
            resolve(((DynamicObject) current).get(path[index]), path, index + 1, out);
        } else {
            out.add(index == path.length - 1 && "id".equals(path[index]) ? current : null);
        }
    }

    /** The compare rule of the stand-in, shared with {@link DataSet#filter(String)}. */
    public static boolean compare(Object left, String cp, Object right) {
        String op = cp.trim().toLowerCase();
        if ("in".equals(op) || "not in".equals(op)) {
            boolean found = false;
            for (Object item : asCollection(right)) {
                if (left != null && compareTo(left, item) == 0) {
                    found = true;
                    break;
                }
            }
            return left != null && found == "in".equals(op);
        }
        if (left == null && right instanceof Boolean) {
            left = Boolean.FALSE;
        }
        if (left == null || right == null) {
            return false;
        }
        int order = compareTo(left, right);
        switch (op) {
            case "=":
            case "==":
                return order == 0;
            case "<>":
            case "!=":
                return order != 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static int compareTo(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }

    /**
     * A nested filter and the way it joins.
     */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final QFilter filter;

        private final String op;

        QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
