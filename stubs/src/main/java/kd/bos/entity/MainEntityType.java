// Stand-in for the host platform's MainEntityType: the main type of an entity or form from its metadata JSON.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Every field of the header and of the entries, by field name (pk and seq left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty ep : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!"id".equals(ep.getName()) && !"seq".equals(ep.getName())) {
                        fields.put(ep.getName(), ep);
                    }
                }
            } else if (!"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
