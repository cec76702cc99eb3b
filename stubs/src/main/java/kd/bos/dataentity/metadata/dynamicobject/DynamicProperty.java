// Stand-in for the host platform's DynamicProperty: a named, typed property built from the metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final LocaleString displayName;
    private final Class<?> propertyType;
    private final String fieldType;

    /** @param fieldType the metadata type ("text", "basedata", "date", ..., "entry", "pk") */
    public DynamicProperty(String name, String alias, String displayName, Class<?> propertyType, String fieldType) {
        this.name = name;
        this.alias = alias;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.propertyType = propertyType;
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The metadata field type, e.g. "text", "basedata", "date", "entry", "pk". */
    public String getFieldType() {
        return fieldType;
    }
}
