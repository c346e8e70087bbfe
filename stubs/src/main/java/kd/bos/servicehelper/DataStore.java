package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's data layer: entity name, then id, then object, in memory. Saving
 * keeps a copy and gives objects and entry rows that have no id one from a sequence; reading
 * returns copies, so a change lasts only through a save. The platform's service helpers read and
 * write it; a test or the example fills it through them and empties it with {@link #clear()}.
 */
public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new ConcurrentHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(10_000_000_000L);

    private DataStore() {
    }

    public static void clear() {
        ENTITIES.clear();
    }

    public static void save(DynamicObject object) {
        assignIds(object);
        ENTITIES.computeIfAbsent(object.getDataEntityType().getName(), k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(object.getPkValue(), object.copy());
    }

    private static void assignIds(DynamicObject object) {
        Object id = object.getPkValue();
        object.set("id", id instanceof Number && ((Number) id).longValue() != 0 ? ((Number) id).longValue() : SEQUENCE.incrementAndGet());
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static void delete(String entity, Object pk) {
        entity(entity).remove(key(pk));
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject object = entity(entity).get(key(pk));
        return object == null ? null : object.copy();
    }

    /** Copies of the objects that match the filters, sorted by "field [desc], …" when given. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        Map<Object, DynamicObject> objects = entity(entity);
        synchronized (objects) {
            for (DynamicObject object : objects.values()) {
                if (QFilter.matchAll(object, filters)) {
                    found.add(object.copy());
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(parts[0]), "<", b.get(parts[0])) ? -1
                        : QFilter.compare(a.get(parts[0]), ">", b.get(parts[0])) ? 1 : 0;
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
            }
            found.sort(order);
        }
        return found;
    }

    /**
     * Flat rows of the fields, each "path [as alias]"; a reference comes back as its pk. A path
     * into an entry gives one row per entry row, and the filters are then met by that row.
     */
    public static DataSet query(String entity, String fields, QFilter[] filters, String orderBy) {
        String[] items = fields.split(",");
        String[] names = new String[items.length];
        String[][] paths = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("(?i)\\s+as\\s+");
            paths[i] = parts[0].trim().split("\\.");
            names[i] = parts.length > 1 ? parts[1].trim() : parts[0].trim();
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject object : find(entity, null, orderBy)) {
            String entry = null;
            for (String[] path : paths) {
                if (path.length > 1 && object.get(path[0]) instanceof DynamicObjectCollection) {
                    entry = path[0];
                }
            }
            if (entry == null) {
                if (QFilter.matchAll(object, filters)) {
                    rows.add(project(object, paths));
                }
                continue;
            }
            DynamicObjectCollection entryRows = object.getDynamicObjectCollection(entry);
            for (DynamicObject row : entryRows) {
                DynamicObjectCollection single = new DynamicObjectCollection(entryRows.getDynamicObjectType(), object);
                single.add(row);
                object.set(entry, single);
                if (QFilter.matchAll(object, filters)) {
                    rows.add(project(object, paths));
                }
            }
        }
        return new DataSet(names, rows);
    }

    private static Object[] project(DynamicObject object, String[][] paths) {
        Object[] values = new Object[paths.length];
        for (int i = 0; i < paths.length; i++) {
            List<Object> found = new ArrayList<>();
            QFilter.resolve(object, paths[i], 0, found);
            Object value = found.isEmpty() ? null : found.get(0);
            values[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        return values;
    }

    private static Map<Object, DynamicObject> entity(String entity) {
        return ENTITIES.getOrDefault(entity, Collections.emptyMap());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }
}
