/*
 * Builds a platform DynamicObject from a subclass instance by reflection. The class-level
 * DataEntity annotation names the entity type to create, and each public field carrying a
 * DataEntityProperty with a non-blank key has its current value copied into the property of that
 * name.
 */
package kd.eafc.aruse.model.invoicerel;

import java.lang.reflect.Field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.aruse.model.annotation.DataEntity;
import kd.eafc.aruse.model.annotation.DataEntityProperty;

import org.apache.commons.lang3.StringUtils;

public class BaseInvEntity {

    public BaseInvEntity() {
    }

    public DynamicObject getDynamicObject() throws IllegalAccessException {
        Class<? extends BaseInvEntity> clazz = this.getClass();
        // getFields returns only public fields, inherited ones included, so an annotated
        // non-public field is never copied.
        Field[] fields = clazz.getFields();
        DataEntity dataEntityAnno = clazz.getAnnotation(DataEntity.class);
        // The subclass must carry DataEntity; without it dataEntityAnno is null and this line
        // throws NullPointerException.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(dataEntityAnno.value());
        for (Field field : fields) {
            DataEntityProperty propAnno = field.getAnnotation(DataEntityProperty.class);
            if (propAnno != null) {
                String key = propAnno.value();
                if (StringUtils.isNotBlank(key)) {
                    // Primitive fields are boxed here, so an unset boolean field is written as
                    // false rather than left unset.
                    Object value = field.get(this);
                    dynamicObject.set(key, value);
                }
            }
        }
        return dynamicObject;
    }
}
