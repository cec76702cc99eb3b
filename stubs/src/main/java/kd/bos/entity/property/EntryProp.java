// Stand-in for the host platform's EntryProp: an entry (collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, String displayName, DynamicObjectType itemType) {
        super(name, itemType.getAlias(), displayName, DynamicObjectCollection.class, "entry");
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
