// Stand-in for the host platform's QueryServiceHelper: flat rows of selected paths from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, Object pk) {
        return DataStore.load(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !BusinessDataServiceHelper.find(entityName, filters).isEmpty();
    }

    /**
     * One row per matching object, or per entry row when fields of an entry are selected ("entry.field"). Each
     * selected "path [alias]" gives the key alias, else the path itself; a reference gives its id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType main = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<String[]> columns = new ArrayList<>(); // {path, key}
        String entry = null;
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String key = words[words.length - 1];
            columns.add(new String[]{words[0], key});
            // Every column is typed Object in this stub, whatever the field's type, while the
            // platform's query rows keep the field types.
            rowType.addProperty(new DynamicProperty(key, key, null, Object.class, "query"));
            int dot = words[0].indexOf('.');
            if (dot > 0 && main.getProperty(words[0].substring(0, dot)) instanceof EntryProp) {
                entry = words[0].substring(0, dot);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : BusinessDataServiceHelper.find(entityName, filters)) {
            List<DynamicObject> entryRows = entry == null ? null : obj.getDynamicObjectCollection(entry);
            for (int i = 0; i < (entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size()); i++) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] c : columns) {
                    Object v;
                    if (entry != null && c[0].startsWith(entry + ".")) {
                        v = entryRows.isEmpty() ? null : entryRows.get(i).get(c[0].substring(entry.length() + 1));
                    } else {
                        v = obj.get(c[0]);
                    }
                    row.set(c[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                            : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
