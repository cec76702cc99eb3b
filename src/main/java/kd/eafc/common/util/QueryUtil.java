package kd.eafc.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Batched loads.
 */
public class QueryUtil {

    /**
     * Loads the matching records of the entity with the given fields in one query, keyed by their
     * primary key as a Long; never null.
     */
    public static Map<Object, DynamicObject> loadToMap(QFilter[] filters, String entityName, String selectFields) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            map.put(obj.getLong("id"), obj);
        }
        return map;
    }
}
