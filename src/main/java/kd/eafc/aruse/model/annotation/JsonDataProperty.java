package kd.eafc.aruse.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.eafc.aruse.common.enuz.TypeEnum;

/**
 * json属性字段信息
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonDataProperty {

    /**
     * json属性字段
     * @return 字段
     */
    String value();

    /**
     * 字段类型
     * @return 字段类型
     */
    TypeEnum type() default TypeEnum.String_Type;

    /**
     * 格式
     * @return 字段格式
     */
    String format() default "";

}
