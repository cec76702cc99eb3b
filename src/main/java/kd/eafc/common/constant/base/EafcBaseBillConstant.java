package kd.eafc.common.constant.base;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Metadata of the business base bill {@code eafc_base_bill} (业务底表).
 */
public class EafcBaseBillConstant {

    /** Entity type of the base bill (route key, table alias, entry {@code eafc_entryfile}). */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_base_bill");
}
