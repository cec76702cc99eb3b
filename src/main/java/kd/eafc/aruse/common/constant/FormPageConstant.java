/*
 * String identifiers of form pages: one pair for record saving and one per step of a multi-step
 * process form (base info, check, record, record tab, success), each value being its constant's
 * name in lower case.
 */
package kd.eafc.aruse.common.constant;

public class FormPageConstant {

    /*晒借存储 eafc_record_save*/
    public static final String EAFC_RECORD_SAVE_PRT = "eafc_record_save_prt";
    public static final String EAFC_RECORD_SAVE = "eafc_record_save";

    /*晒借流程 eafc_rs_process*/
    public static final String EAFC_RS_PROCESS = "eafc_rs_process";

    /*晒借流程-基本 eafc_rs_baseinfo*/
    public static final String EAFC_RS_BASEINFO = "eafc_rs_baseinfo";

    /*晒借流程-检查 eafc_rs_check*/
    public static final String EAFC_RS_CHECK = "eafc_rs_check";

    /*晒借流程-晒借记录 eafc_rs_record*/
    public static final String EAFC_RS_RECORD = "eafc_rs_record";

    /*晒借流程-晒借记录 eafc_rs_recordtab*/
    public static final String EAFC_RS_RECORDTAB = "eafc_rs_recordtab";

    /*晒借流程-成功 eafc_rs_success*/
    public static final String EAFC_RS_SUCCESS = "eafc_rs_success";

}
