package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform: rows in memory, read once from the front (hasNext/next or a for
 * loop). copy, filter, orderBy, select, union and groupBy work on the rows not read yet.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(<>|!=|>=|<=|==|=|>|<)\\s*(.+?)\\s*");

    private final RowMeta meta;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.meta = new RowMeta(fields);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    public DataSet copy() {
        return new DataSet(meta.getFieldNames(), rest());
    }

    /** Keeps the rows that meet "field op literal"; a literal is a number, 'text', true, false or null. */
    public DataSet filter(String condition) {
        // Only one comparison is parsed, so a condition joined with and/or, or one that calls a
        // function, throws in this stub, unlike the platform's filter, which takes a full
        // expression.
        Matcher matcher = CONDITION.matcher(condition);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("filter not supported: " + condition);
        }
        int index = indexOf(matcher.group(1));
        Object literal = literal(matcher.group(3));
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rest()) {
            if (QFilter.compare(row[index], matcher.group(2), literal)) {
                kept.add(row);
            }
        }
        return new DataSet(meta.getFieldNames(), kept);
    }

    /** Sorts by the fields, each optionally followed by "desc"; nulls come first. */
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = rest();
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = indexOf(parts[0]);
            Comparator<Object[]> byField = (a, b) -> compareValues(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        sorted.sort(order);
        return new DataSet(meta.getFieldNames(), sorted);
    }

    /** Each comma-separated item is "expr [as alias]"; expr is a field, -field or a number. */
    public DataSet select(String fields) {
        // Items are split at every comma, and anything but a field, -field or a number is looked
        // up as a field name and throws, so an expression such as a+b or a function call fails in
        // this stub, though the platform's select accepts it.
        String[] items = fields.split(",");
        String[] names = new String[items.length];
        List<Function<Object[], Object>> columns = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("(?i)\\s+as\\s+");
            names[i] = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(column(parts[0].trim()));
        }
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = columns.get(i).apply(row);
            }
            selected.add(values);
        }
        return new DataSet(names, selected);
    }

    private Function<Object[], Object> column(String expr) {
        if (expr.matches("-?[\\d.]+")) {
            BigDecimal constant = new BigDecimal(expr);
            return row -> constant;
        }
        if (expr.startsWith("-")) {
            int index = indexOf(expr.substring(1));
            return row -> row[index] == null ? null : new BigDecimal(row[index].toString()).negate();
        }
        int index = indexOf(expr);
        return row -> row[index];
    }

    /** Appends the rows of another data set with the same fields in the same order. */
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        all.addAll(other.rest());
        return new DataSet(meta.getFieldNames(), all);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(copy(), fields == null ? new String[0] : fields);
    }

    private int indexOf(String field) {
        int index = meta.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in the data set");
        }
        return index;
    }

    private static Object literal(String text) {
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if ("null".equalsIgnoreCase(text)) {
            return null;
        }
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        return new BigDecimal(text);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }
}
