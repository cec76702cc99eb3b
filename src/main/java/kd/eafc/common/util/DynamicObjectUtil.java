package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copies of data objects.
 */
public class DynamicObjectUtil {

    /**
     * A new object of the same type with every property value copied, entry rows included (each
     * row copied the same way). Without copyPk the primary key and the row sequence are left
     * unset, so the copy gets fresh ids when saved.
     */
    public static DynamicObject copy(DynamicObject source, boolean copyPk) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            Object value = source.get(name);
            if (!copyPk && ("id".equals(name) || "seq".equals(name))) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, copyPk));
                }
            } else {
                target.set(name, value);
            }
        }
        return target;
    }
}
