package kd.eafc.common.dto.archive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * Looks up business categories ({@code eafc_business_type}) through the data cache.
 */
public class BusinessTypeConfig {

    /**
     * The category with the given number, or null when there is none.
     */
    public static BusinessTypeDto getBusinessObjCacheByBusNum(String busNum) {
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache("eafc_business_type",
                new QFilter[]{new QFilter("number", "=", busNum)});
        if (type == null) {
            return null;
        }
        BusinessTypeDto dto = new BusinessTypeDto();
        dto.setNumber(type.getString("number"));
        dto.setFormId(type.getString("eafc_billid"));
        dto.setLayoutReport(type.getString("eafc_layout_report"));
        return dto;
    }
}
