package kd.eafc.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Lookups in entity metadata.
 */
public class MetadataUtil {

    /**
     * The property with the given key on the header or in any entry of the entity; an
     * {@code entry.field} key names an entry's field directly. Null when there is none.
     */
    public static DynamicProperty getDynamicPropertyByField(MainEntityType type, String fieldNumber) {
        int dot = fieldNumber.indexOf('.');
        if (dot > 0) {
            DynamicProperty entry = type.getProperty(fieldNumber.substring(0, dot));
            return entry instanceof EntryProp
                    ? ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(fieldNumber.substring(dot + 1)) : null;
        }
        return find(type, fieldNumber);
    }

    private static DynamicProperty find(DynamicObjectType type, String key) {
        DynamicProperty prop = type.getProperty(key);
        if (prop != null) {
            return prop;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                prop = find(((EntryProp) p).getDynamicCollectionItemPropertyType(), key);
                if (prop != null) {
                    return prop;
                }
            }
        }
        return null;
    }
}
