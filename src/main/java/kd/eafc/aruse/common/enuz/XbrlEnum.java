/*
 * Lists the XBRL conversion types for received electronic vouchers. Each entry holds a config id,
 * an implementation key, a label, a file-name prefix used by checkFileName, and an optional model
 * class. Callers test a file name against all prefixes, or read the keys and model class of a
 * chosen entry.
 */
package kd.eafc.aruse.common.enuz;

import kd.eafc.aruse.model.invoicerel.EafcAlyInvOrdinaryEntity;

public enum XbrlEnum {
    /**
     * XBRL转换
     */
    INV_ORD_RECEIVER("inv_ord_receiver","invOrdReceiverXbrl","增值税电子普通发票（接收方）","inv_ord", EafcAlyInvOrdinaryEntity.class),
    /**
     * Only INV_ORD_RECEIVER carries a model class, so getModelClazz returns null for this and
     * every later entry.
     */
    INV_SPCL_RECEIVER("inv_spcl_receiver","invSpclReceiverXbrl","增值税电子专用发票（接收方）","inv_spcl",null),
    INV_TLF_RECEIVER("inv_tlf_receiver","invTlfReceiverXbrl","收费公路通行费增值税电子普通发票（接收方）","inv_tlf",null),
    NTREV_GPM_RECEIVER("ntrev_gpm_receiver","ntrevGpmReceiverXbrl","电子非税收入一般缴款书（接收方","ntrev_gpm",null),
    RAI_RECEIVER("rai_receiver","raiReceiverXbrl","电子发票（铁路电子客票）（接收方）","rai",null),
    ATR_RECEIVER("atr_receiver","atrReceiverXbrl","电子发票（航空运输电子客票行程单）（接收方）","atr",null),
    BKER_RECEIVER("bker_receiver","bkerReceiverXbrl","银行电子回单（接收方）","bker",null),
    BKRS_RECEIVER("bkrs_receiver","bkrsReceiverXbrl","银行电子对账单","bkrs",null);

    String configId;
    String logo;
    String implement;
    String desc;
    Class<?> modelClazz;

    /**
     * The argument order differs from the field order: the prefix comes fourth, after the label.
     * For INV_ORD_RECEIVER that makes logo "inv_ord" and configId "inv_ord_receiver".
     */
    XbrlEnum(String configId, String implement, String desc, String logo, Class<?> modelClazz) {
        this.logo = logo;
        this.configId = configId;
        this.implement = implement;
        this.desc = desc;
        this.modelClazz = modelClazz;
    }

    public String getConfigId() {
        return configId;
    }

    public String getImplement() {
        return implement;
    }

    public String getDesc() {
        return desc;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Returns true once any entry's prefix starts the name. For example, "bker_20.xml" matches
     * BKER_RECEIVER and "abc.xml" matches none. A null name throws NullPointerException on the
     * first startsWith.
     */
    public static boolean checkFileName(String fileName){
        for(XbrlEnum xbrlEnum : XbrlEnum.values()){
            String logo = xbrlEnum.getLogo();
            if(fileName.startsWith(logo)){
                return true;
            }
        }
        return false;
    }

    public Class<?> getModelClazz() {
        return modelClazz;
    }
}
