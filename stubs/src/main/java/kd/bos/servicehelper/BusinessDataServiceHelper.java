// Stand-in for the host platform's BusinessDataServiceHelper: loads whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Objects come back complete (every field), whatever the select list names. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return find(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** orderBy: comma-separated "path [asc|desc]". */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = find(entityName, filters);
        Comparator<DynamicObject> order = null;
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> c = Comparator.comparing((DynamicObject o) -> (Comparable) o.get(words[0]),
                    Comparator.nullsFirst(Comparator.<Comparable>naturalOrder()));
            c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            list.sort(order);
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return loadFromCache(pkArray, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(find(entityName, filters));
    }

    // Reads each pk straight from the store on every call and keeps no cache, unlike the
    // platform's loadFromCache, which serves these objects from its cache.
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pkArray) {
            DynamicObject o = DataStore.load(entityName, pk);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }

    /** The stored object, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = find(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Internal: the stored objects of the entity that match all filters. */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return DataStore.loadAll(entityName).stream().filter(o -> QFilter.matchAll(filters, o)).collect(Collectors.toList());
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        list.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }
}
