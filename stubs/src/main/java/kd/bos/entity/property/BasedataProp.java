// Stand-in for the host platform's BasedataProp: a field holding a reference to another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String displayName, String baseEntityId) {
        super(name, alias, displayName, DynamicObject.class, "basedata");
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity id. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
