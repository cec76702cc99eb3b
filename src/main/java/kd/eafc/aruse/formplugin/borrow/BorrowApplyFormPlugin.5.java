package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * Form plugin that fills the borrow application's entry grids from archive records. Each add
 * method loads records of one entity and appends a row per record. It copies the record's fields
 * and its shelf location into that row. It then records the batch's ids in eafc_relation_fid_lists
 * and may switch item_eafc_borrow_type to "2".
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * 添加季度卷
     *
     * @param pkArray 季度卷主键
     */
    private void addQuarterItem(Object[] pkArray) {
        // String keys are parsed to Long so load receives numeric keys. A non-numeric string
        // throws NumberFormatException before anything is loaded. Keys of other types pass through
        // unchanged. toArray builds a new array, so the caller's array is not altered.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_quarter"));
        // Returns before any row is created, so a null or empty load adds no rows and leaves
        // eafc_relation_fid_lists untouched.
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        // One new entry row per loaded record. index[i] is the row for the i-th record, so rows
        // follow the order of the loaded array.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_jb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_jb", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_jb", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_jb", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_year_jb", value.get("eafc_year"), index[i]);//会计年度
            getModel().setValue("eafc_quarter_jb", value.get("eafc_quarter"), index[i]);//会计季度
            getModel().setValue("eafc_period_new_jb", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_jb", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_type_jb", value.get("eafc_type"), index[i]);//档案类型
            getModel().setValue("eafc_voucherorgnumber_jb", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_jb", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_jb", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_jb", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_jb", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_relation_fid_jb", value.get("id"), index[i]);//关联单据id
            // The base bill is looked up by the same id as the quarter volume, at one query per
            // record. If no base bill or no shelf location is found, the location cell stays
            // empty.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_quarter", location.get("name"), index[i]);//位置
                }
            }
            // Writes the header field, not the row, because no row index is passed. One record
            // whose status is not "1" is enough, and a null status counts as not "1". Nothing here
            // sets it back, so a later batch of status-"1" records leaves "2" in place.
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            // Advances once per record, at the end of the pass, so it stays in step with index.
            i++;
        }

        // Only reached after at least one loop pass, so a trailing comma always exists. On an
        // empty builder lastIndexOf would give -1 and deleteCharAt would throw
        // StringIndexOutOfBoundsException. Example: ids 101 and 102 build "101,102," and leave
        // "101,102".
        idList.deleteCharAt(idList.lastIndexOf(","));
        // This header field gets only this batch's ids. Any earlier value, including one written
        // by another add method, is replaced rather than extended.
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加半年度卷
     *
     * @param pkArray 半年度卷主键
     */
    private void addHalfYearItem(Object[] pkArray) {
        // Same key handling as addQuarterItem: String keys become Long, and other keys are kept as
        // they are.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Half-year volumes go to eafc_entry_bnb. They carry a half-year field where quarter
        // volumes carry a quarter field.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_half_year"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_bnb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_bnb", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_bnb", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_bnb", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_year_bnb", value.get("eafc_year"), index[i]);//会计年度
            getModel().setValue("eafc_half_year_bnb", value.get("eafc_half_year"), index[i]);//半年度
            getModel().setValue("eafc_period_new_bnb", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_bnb", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_type_bnb", value.get("eafc_type"), index[i]);//档案类型
            getModel().setValue("eafc_voucherorgnumber_bnb", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_bnb", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_bnb", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_bnb", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_bnb", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_relation_fid_bnb", value.get("id"), index[i]);//关联单据id
            // Location comes from the base bill sharing this record's id. It is left empty when
            // either lookup finds nothing.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_halfyear", location.get("name"), index[i]);//位置
                }
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return guarantees a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加年度卷
     *
     * @param pkArray 年度卷主键
     */
    private void addYearItem(Object[] pkArray) {
        // Same key handling as addQuarterItem: String keys become Long, and other keys are kept as
        // they are.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();

        // Year volumes carry neither a quarter nor a half-year field. Otherwise their columns
        // match the other volume types.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_year"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_nb", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_nb", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_nb", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_nb", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_year_nb", value.get("eafc_year"), index[i]);//会计年度
            getModel().setValue("eafc_period_new_nb", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_nb", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_type_nb", value.get("eafc_type"), index[i]);//档案类型
            getModel().setValue("eafc_voucherorgnumber_nb", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_nb", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_nb", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_nb", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_nb", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_relation_fid_nb", value.get("id"), index[i]);//关联单据id
            // Location comes from the base bill sharing this record's id. It is left empty when
            // either lookup finds nothing.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_year", location.get("name"), index[i]);//位置
                }
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return guarantees a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加固定资产卷
     *
     * @param pkArray 固定资产卡片主键
     */
    private void addAssetCardItem(Object[] pkArray) {
        // Same key handling as addQuarterItem: String keys become Long, and other keys are kept as
        // they are.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Asset cards carry no year or quarter. They copy card code, name, category, department,
        // start date, depreciation method and use, and original value instead.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_assetscard"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_gdzc", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_gdzc", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_gdzc", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_gdzc", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_gdzc", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_gdzc", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_assetscard_code_gdzc", value.get("eafc_assetscard_code"), index[i]);
            getModel().setValue("eafc_assetscard_name_gdzc", value.get("eafc_assetscard_name"), index[i]);
            getModel().setValue("eafc_assetscard_category", value.get("eafc_assetscard_category"), index[i]);
            getModel().setValue("eafc_user_department_gdzc", value.get("eafc_user_department"), index[i]);//使用部门
            // Read with getDate like the other date fields, so the cell receives a date value.
            getModel().setValue("eafc_user_time_start_gdzc", value.getDate("eafc_user_time_start"), index[i]);
            getModel().setValue("eafc_depreciation_method", value.get("eafc_depreciation_method"), index[i]);//折旧方法
            getModel().setValue("eafc_original_value_gdzc", value.get("eafc_original_value"), index[i]);//原值
            getModel().setValue("eafc_currency_gdzc", value.get("eafc_currency"), index[i]);//币种
            getModel().setValue("eafc_voucherorgnumber_gdz", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_gdzc", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_depreuse_gdzc", value.get("eafc_depreuse"), index[i]);//折旧用途
            getModel().setValue("eafc_register_gdzc", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_gdzc", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_relation_fid_gdzc", value.get("id"), index[i]);//关联单据id
            // Location comes from the base bill sharing this card's id. It is left empty when
            // either lookup finds nothing.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_assetscard", location.get("name"), index[i]);//位置
                }
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return guarantees a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加银行存款卷
     *
     * @param pkArray 银行存款日记账主键
     */
    private void addBankDepositItem(Object[] pkArray) {
        // Same key handling as addQuarterItem: String keys become Long, and other keys are kept as
        // they are.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Deposit journals add subject code and name, entry date and summary to the common
        // columns.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_deposit"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yhck", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_yhck", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_yhck", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_yhck", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_yhck", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_yhck", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_voucherorgnumber_yhc", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_yhck", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_yhck", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_yhck", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_yhck", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_subjcode_yhck", value.get("eafc_subjcode"), index[i]);//会计科目编码
            getModel().setValue("eafc_subjname_yhck", value.get("eafc_subjname"), index[i]);//会计科目名称
            getModel().setValue("eafc_date_yhck", value.getDate("eafc_date"), index[i]);//日期
            getModel().setValue("eafc_desc_yhck", value.get("eafc_desc"), index[i]);//摘要

            getModel().setValue("eafc_relation_fid_yhck", value.get("id"), index[i]);//关联单据id
            // Location comes from the base bill sharing this journal's id. It is left empty when
            // either lookup finds nothing.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_bankdeposit", location.get("name"), index[i]);//位置
                }
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return guarantees a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加现金日记账卷
     *
     * @param pkArray 现金日记账主键
     */
    private void addCashItem(Object[] pkArray) {
        // Same key handling as addQuarterItem: String keys become Long, and other keys are kept as
        // they are.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_journal_cash"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        // Rows are created before the builder here, unlike the other methods. The order has no
        // effect because neither step depends on the other.
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_xjrj", eafcVolume.length);
        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_xjrj", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_xjrj", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_xjrj", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_xjrj", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_xjrj", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_voucherorgnumber_xjr", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_xjrj", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_xjrj", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_xjrj", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_xjrj", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_subjcode_xjrj", value.get("eafc_subjcode"), index[i]);//会计科目编码
            getModel().setValue("eafc_subjname_xjrj", value.get("eafc_subjname"), index[i]);//会计科目名称
            getModel().setValue("eafc_date_xjrj", value.getDate("eafc_date"), index[i]);//日期
            getModel().setValue("eafc_desc_xjrj", value.get("eafc_desc"), index[i]);//摘要

            getModel().setValue("eafc_relation_fid_xjrj", value.get("id"), index[i]);//关联单据id
            // Location comes from the base bill sharing this journal's id. It is left empty when
            // either lookup finds nothing.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_cash", location.get("name"), index[i]);//位置
                }
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return guarantees a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加总账卷
     *
     * @param pkArray 总账主键
     */
    private void addLedgerItem(Object[] pkArray) {
        // Same key handling as addQuarterItem: String keys become Long, and other keys are kept as
        // they are.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Ledgers copy only the common columns shared by every volume type.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_ledger"));
        if (eafcVolume == null || eafcVolume.length == 0) return;
        StringBuilder idList = new StringBuilder();
        int[] index = getModel().batchCreateNewEntryRow("eafc_entry_zz", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_arcorg_zz", value.get("eafc_arcorg"), index[i]);//档案机构
            getModel().setValue("eafc_org_zz", value.get("org"), index[i]);//核算主体
            getModel().setValue("eafc_book_type_zz", value.get("eafc_book_type"), index[i]);//账簿类型
            getModel().setValue("eafc_period_new_zz", value.get("eafc_period_new"), index[i]);//会计期间
            getModel().setValue("eafc_archivenum_zz", value.get("eafc_archivenum"), index[i]);//档号
            getModel().setValue("eafc_voucherorgnumber_zz", value.get("eafc_voucherorgnumber"), index[i]);//凭证组织编码
            getModel().setValue("eafc_voucherorgname_zz", value.get("eafc_voucherorgname"), index[i]);//凭证组织名称

            getModel().setValue("eafc_currency_zz", value.get("eafc_currency"), index[i]);//币别
            getModel().setValue("eafc_register_zz", value.get("eafc_register"), index[i]);//登记人
            getModel().setValue("eafc_register_time_zz", value.getDate("eafc_register_time"), index[i]);//登记时间

            getModel().setValue("eafc_relation_fid_zz", value.get("id"), index[i]);//关联单据id
            // Location comes from the base bill sharing this ledger's id. It is left empty when
            // either lookup finds nothing.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (null != baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if (null != location) {
                    getModel().setValue("eafc_location_ledger", location.get("name"), index[i]);//位置
                }
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The early return guarantees a trailing comma to remove.
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

}
