package kd.eafc.aruse.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据实体属性信息
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataEntityProperty {

    /**
     * 数据实体属性字段
     * @return 字段
     */
    String value();

}
