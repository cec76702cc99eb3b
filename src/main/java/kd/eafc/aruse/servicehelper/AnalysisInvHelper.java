/*
 * Fills an invoice model entity from XBRL-derived JSON by reflection. The constructor instantiates
 * the XbrlEnum's model class, and parseJsonEntity copies JSON values into its public fields
 * annotated with JsonDataProperty. getFormId reads the class's DataEntity annotation. The entity
 * is held as shared state, so parseJsonEntity must run before getAlsEntity if parsed values are
 * wanted.
 */
package kd.eafc.aruse.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;

import kd.bos.exception.KDBizException;
import kd.eafc.aruse.common.enuz.TypeEnum;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.model.annotation.DataEntity;
import kd.eafc.aruse.model.annotation.JsonDataProperty;
import kd.eafc.aruse.model.invoicerel.BaseInvEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * 解析帮助类
 */
public class AnalysisInvHelper {
    BaseInvEntity alsEntity;
    Class<?> alsClazz;
    XbrlEnum xbrlEnum;
    public AnalysisInvHelper(XbrlEnum xbrlEnum){
        this.xbrlEnum = xbrlEnum;
        if(xbrlEnum.getModelClazz() == null)
            throw new KDBizException("解析类为空体,无法解析");
        alsClazz =  xbrlEnum.getModelClazz();
        try {
            // Needs an accessible no-argument constructor; if the model class is not a
            // BaseInvEntity, the cast throws a ClassCastException that is not caught here.
            alsEntity = (BaseInvEntity) alsClazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException("alsEntity生成出错,无法解析");
        }
    }

    /**
     * 按照配置解析json
     * @param alyJsonObject
     */
    public void parseJsonEntity(JSONObject alyJsonObject) throws NoSuchFieldException, IllegalAccessException {

        // getFields returns public fields only, inherited ones included, so non-public fields are
        // never filled.
        Field[] fields = alsClazz.getFields();
        for (Field field:fields
             ) {
            JsonDataProperty jsonProperty = field.getAnnotation(JsonDataProperty.class);
            if(jsonProperty != null){
                String jsonKey = jsonProperty.value();
                if(!StringUtils.isBlank(jsonKey)){
                    //判断数据类型,根据这块,去解析json数据
                    TypeEnum type = jsonProperty.type();
                    String format = jsonProperty.format();
                    //给alsEntity赋值
                    Field nameField = alsClazz.getField(field.getName());
                    //暂时简单设置一下,String和bool
                    if(type == TypeEnum.String_Type){
                        // A missing key sets the field to null.
                        String inpVal = alyJsonObject.getString(jsonKey);
                        nameField.set(alsEntity,inpVal);
                    }else if( type == TypeEnum.Boolean_Type && "Y/N".equals(format)){
                        String inpVal = alyJsonObject.getString(jsonKey);
                        nameField.set(alsEntity,"Y".equals(inpVal));
                    }
                }
            }
        }

    }

    public BaseInvEntity getAlsEntity() {
        return alsEntity;
    }

    /**
     * Returns null when the model class has no DataEntity annotation.
     */
    public String getFormId(){
        if(alsClazz != null){
            DataEntity annotation = alsClazz.getAnnotation(DataEntity.class);
            if(annotation != null) return annotation.value();
        }
        return null;
    }
}
