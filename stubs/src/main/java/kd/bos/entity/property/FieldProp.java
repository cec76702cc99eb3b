// Stand-in for the host platform's FieldProp: a header or entry field, with its must-input flag.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;

    public FieldProp(String name, String alias, String displayName, Class<?> propertyType, String fieldType) {
        super(name, alias, displayName, propertyType, fieldType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
