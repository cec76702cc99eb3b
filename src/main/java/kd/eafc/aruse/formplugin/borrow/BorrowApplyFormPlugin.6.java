package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 借阅申请单表单插件
 *
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    /**
     * 添加子台账
     *
     * @param pkArray 子台账主键id
     */
    private void addSubledgerItem(Object[] pkArray) {
        // String keys are parsed to Long so they match numeric primary keys. A non-numeric string
        // throws NumberFormatException before anything is loaded.
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();

        // Loads full subledger records. A null or empty result returns before any row is created.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_subledger"));

        // When nothing is found, no rows are added and the id list field keeps its previous value.
        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        // One row is created per loaded record. The returned row indexes are used in the same
        // order as the load results, through index[i].
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_mxz", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_arcorg_mxz", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_mxz", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_mxz", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_mxz", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_mxz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucherorgnumber_mxz", value.get("eafc_voucherorgnumber"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_mxz", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_currency_mxz", value.get("eafc_currency"), index[i]);
            this.getModel().setValue("eafc_register_mxz", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_mxz", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_subjcode_mxz", value.get("eafc_subjcode"), index[i]);
            this.getModel().setValue("eafc_subjname_mxz", value.get("eafc_subjname"), index[i]);
            this.getModel().setValue("eafc_relation_fid_mxz", value.get("id"), index[i]);
            // The base bill is looked up by the same id as the loaded record, with one query per
            // row. When it is missing or has no shelf location, the location cell stays empty.
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_subledger", location.get("name"), index[i]);
                }
            }

            // This is a header value, not a row value. One item whose entity status is not "1"
            // switches the whole bill to borrow type "2". Nothing here sets it back, so later
            // items with status "1" leave it at "2".
            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        // The loop appends a comma after every id, so at least one is always present here and only
        // the trailing one is dropped. For example, ids 101 and 102 give "101,102," and then
        // "101,102".
        idList.deleteCharAt(idList.lastIndexOf(","));
        // Each add method overwrites this field instead of appending to it. After a second batch
        // is added, the field holds only that batch's ids, even though the earlier entry rows
        // stay.
        this.getModel().setValue("eafc_relation_fid_lists", idList);

    }

    /**
     * 添加发票
     *
     * @param pkArray 发票流水号
     */
    private void addInvoiceItem(Object[] pkArray) {
        // Invoices are matched by serial number, not primary key, so the keys are passed to the
        // filter without conversion to Long. An empty or unmatched array loads nothing and adds no
        // rows.
        QFilter qFilter = new QFilter("serial_no", "in", pkArray);
        // Only the listed properties are loaded, so any property read from these objects has to
        // appear in this list.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load("eafc_invoice", "id,eafc_org,eafc_book_type,invoice_type,serial_no,invoice_code,invoice_no,eafc_view_item,invoice_date,saler_tax_no,saler_name,buyer_tax_no,buyer_name,total_amount,invoice_amount,total_tax_amount,eafc_register,eafc_register_time", qFilter.toArray());

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }

        StringBuilder idList = new StringBuilder();

        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_fp", eafcVolume.length);
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_org_fp", value.get("eafc_org"), index[i]);
            this.getModel().setValue("eafc_book_type_fp", value.get("eafc_book_type"), index[i]);
            // The invoice type is a reference, so its name is shown. A null type leaves the cell
            // empty.
            DynamicObject invoiceType = value.getDynamicObject("invoice_type");
            if(null != invoiceType) {
                this.getModel().setValue("invoice_type", invoiceType.get("name"), index[i]);
            }
            this.getModel().setValue("invocie_serial_no", value.get("serial_no"), index[i]);
            this.getModel().setValue("invoice_code", value.get("invoice_code"), index[i]);
            this.getModel().setValue("invoice_no", value.get("invoice_no"), index[i]);
            this.getModel().setValue("invoice_date", value.getDate("invoice_date"), index[i]);
            this.getModel().setValue("saler_tax_no", value.get("saler_tax_no"), index[i]);
            this.getModel().setValue("saler_name", value.get("saler_name"), index[i]);
            this.getModel().setValue("buyer_tax_no", value.get("buyer_tax_no"), index[i]);
            this.getModel().setValue("buyer_name", value.get("buyer_name"), index[i]);
            this.getModel().setValue("total_amount", value.get("total_amount"), index[i]);
            this.getModel().setValue("invoice_amount", value.get("invoice_amount"), index[i]);
            this.getModel().setValue("total_tax_amount", value.get("total_tax_amount"), index[i]);
            this.getModel().setValue("eafc_register_fp", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_fp", value.getDate("eafc_register_time"), index[i]);
            // The row's relation field gets the serial number, while the id list below gets the
            // invoice id.
            this.getModel().setValue("eafc_relation_fid_fp", value.get("serial_no"), index[i]);
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_invoice", location.get("name"), index[i]);
                }
            }

            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加凭证
     *
     * @param pkArray 凭证主键id
     */
    private void addVoucherItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Voucher keys are converted the same way as in the subledger lookup and loaded by primary
        // key.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_voucher"));

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_pz", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {

            this.getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_period_pz",  value.getDate("eafc_period"), index[i]);
            this.getModel().setValue("eafc_arcorg_pz", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("org_pz", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_pz", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_period_new_pz", value.get("eafc_period_new"), index[i]);
            this.getModel().setValue("eafc_archivenum_pz", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_voucher_type_pz", value.get("eafc_voucher_type"), index[i]);
            this.getModel().setValue("eafc_vouchernum_pz", value.get("eafc_vouchernum"), index[i]);
            this.getModel().setValue("eafc_creater_pz", value.get("eafc_creater"), index[i]);
            this.getModel().setValue("eafc_create_date_pz", value.getDate("eafc_create_date"), index[i]);
            this.getModel().setValue("eafc_auditing_pz", value.get("eafc_auditing"), index[i]);
            this.getModel().setValue("eafc_audit_date_pz", value.getDate("eafc_audit_date"), index[i]);
            this.getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);
            this.getModel().setValue("eafc_account_date_pz", value.getDate("eafc_account_date"), index[i]);
            this.getModel().setValue("eafc_posting_pz", value.get("eafc_posting"), index[i]);
            this.getModel().setValue("eafc_account_date_pz", value.get("eafc_account_date"), index[i]);
            this.getModel().setValue("eafc_review_pz", value.get("eafc_review"), index[i]);
            this.getModel().setValue("eafc_review_date_pz", value.get("eafc_review_date"), index[i]);
            this.getModel().setValue("eafc_accounter_pz", value.get("eafc_accounter"), index[i]);
            this.getModel().setValue("eafc_posting_date_pz", value.get("eafc_posting_date"), index[i]);
            this.getModel().setValue("eafc_register_pz", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_org_name_pz", value.get("eafc_org_name"), index[i]);
            this.getModel().setValue("eafc_org_no_pz", value.get("eafc_org_no"), index[i]);
            this.getModel().setValue("eafc_register_time_pz", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_uniqueid_pz", value.get("eafc_uniqueid"), index[i]);
            this.getModel().setValue("eafc_relation_fid_pz", value.get("id"), index[i]);

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_voucher", location.get("name"), index[i]);
                }
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加单据
     *
     * @param pkArray 单据主键id
     */
    private void addBillItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Bill records are loaded by primary key after the same String-to-Long conversion.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bill"));

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_dj", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_arcorg_dj", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_dj", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_dj", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_billname_dj", value.get("eafc_billname"), index[i]);
            this.getModel().setValue("eafc_billno_dj", value.get("eafc_billno"), index[i]);
            this.getModel().setValue("eafc_voucherorgname_dj", value.get("eafc_voucherorgname"), index[i]);
            this.getModel().setValue("eafc_amount_dj", value.get("eafc_amount"), index[i]);
            this.getModel().setValue("eafc_creater_dj", value.get("eafc_creater"), index[i]);
            this.getModel().setValue("eafc_register_dj", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_dj", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_relation_fid_dj", value.get("id"), index[i]);
            this.getModel().setValue("eafc_relation_uuid_dj", value.get("eafc_uniqueid"), index[i]);

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_bill", location.get("name"), index[i]);
                }
            }

            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 添加银行回单
     *
     * @param pkArray 银行回单主键id
     */
    private void addBankItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        // Bank receipt records are loaded by primary key after the same String-to-Long conversion.
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_receipt"));

        if (eafcVolume == null || eafcVolume.length == 0) {
            return;
        }
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entry_yhhd", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            this.getModel().setValue("eafc_arcorg_yhhd", value.get("eafc_arcorg"), index[i]);
            this.getModel().setValue("eafc_org_yhhd", value.get("org"), index[i]);
            this.getModel().setValue("eafc_book_type_yhhd", value.get("eafc_book_type"), index[i]);
            this.getModel().setValue("eafc_bank_no_yhhd", value.get("eafc_bank_no"), index[i]);
            this.getModel().setValue("eafc_tradeid_yhhd", value.get("eafc_tradeid"), index[i]);
            this.getModel().setValue("eafc_tradedate_yhhd", value.get("eafc_tradedate"), index[i]);
            this.getModel().setValue("eafc_amount_yhhd", value.get("eafc_amount"), index[i]);
            this.getModel().setValue("eafc_tradetype_yhhd", value.get("eafc_tradetype"), index[i]);
            this.getModel().setValue("eafc_paymentaccount_yhhd", value.get("eafc_paymentaccount"), index[i]);
            this.getModel().setValue("eafc_paymentname_yhhd", value.get("eafc_paymentname"), index[i]);
            this.getModel().setValue("eafc_paymentbank_yhhd", value.get("eafc_paymentbank"), index[i]);
            this.getModel().setValue("eafc_payeeaccount_yhhd", value.get("eafc_payeeaccount"), index[i]);
            this.getModel().setValue("eafc_payeename_yhhd", value.get("eafc_payeename"), index[i]);
            this.getModel().setValue("eeafc_payeebank_yhhd", value.get("eafc_payeebank"), index[i]);
            this.getModel().setValue("eafc_abstract_yhhd", value.get("eafc_abstract"), index[i]);
            this.getModel().setValue("eafc_register_yhhd", value.get("eafc_register"), index[i]);
            this.getModel().setValue("eafc_register_time_yhhd", value.getDate("eafc_register_time"), index[i]);
            this.getModel().setValue("eafc_relation_fid_yhhd", value.get("id"), index[i]);
            this.getModel().setValue("eafc_uuid_yhhd", value.get("id"), index[i]);

            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id")
                    , EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if(null !=baseBill) {
                DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                if(null != location) {
                    this.getModel().setValue("eafc_location_bank", location.get("name"), index[i]);
                }
            }

            if (!"1".equals(value.get("eafc_entity_status"))) {
                this.getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }

        idList.deleteCharAt(idList.lastIndexOf(","));
        this.getModel().setValue("eafc_relation_fid_lists", idList);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The key identifies which entry grid raised the click.
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            // Only clicks on the volume entry grid open the file list, using the clicked row
            // index. Clicks on other grids are ignored.
            case "eafc_eafc_entryentity":
                int rowIndex = evt.getRow();
                showVolumeInFileList(rowIndex);
                break;
            default:
        }
    }

    /**
     * This copies an existing borrow application into the current form as a renewal. It returns
     * the earliest start date for the renewal, or null after a tip when the old bill cannot be
     * found.
     */
    private Date setRenewalData(Object oldPkValue) {
        // The existence check and the null check after the load each show their own tip and stop
        // before the form is changed.
        boolean flag = QueryServiceHelper.exists("eafc_aruse_borrow_apply", oldPkValue);

        if (!flag) {
            this.getView().showTipNotification("\u65e7\u7684\u501f\u9605\u5355\u4e0d\u5b58\u5728");
            return null;
        }
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            this.getView().showTipNotification("\u65e0\u6cd5\u627e\u5230\u65e7\u7684\u501f\u9605\u5355\uff0c\u53ef\u63d0\u4ea4\u65b0\u7684\u501f\u9605\u7533\u8bf7");
            return null;
        }
        //设置单据为续借
        this.getModel().setValue("eafc_bill_type", "2");
        //设置滞纳金
        this.getModel().setValue("eafc_slippage", 0);

        // Every non-empty property of the old bill's type is visited. Entries are copied row by
        // row, and other properties are copied as plain values.
        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (IDataEntityProperty prop : props) {
            if (prop == null || StringUtils.isEmpty(prop.getName())) {
                continue;
            }
            String propName = prop.getName();
            // These fields are skipped so the new bill keeps its own id, number, audit data and
            // status. It also keeps the renewal bill type "2" that was set just above.
            if (Arrays.asList("id", "billno", "auditdate", "createtime",
                    "modifytime", "modifier", "auditor", "billstatus", "eafc_bill_type").contains(propName)) {
                continue;
            }
            // Only these three entries are copied. Old rows are added after any rows the new bill
            // already has, so they are not replaced.
            if (prop instanceof EntryProp) {
                if (!"eafc_entryentity".equals(propName)
                        && !"eafc_eafc_entryentity".equals(propName)
                        && !"eafc_entry_cb".equals(propName)) {
                    continue;
                }
                DynamicObjectCollection oldEntrys = oldData.getDynamicObjectCollection(propName);
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(propName);

                for (DynamicObject oldEntry : oldEntrys) {
                    DynamicObject entry = DynamicObjectUtil.copy(oldEntry, false);
                    //添加分录
                    entrys.add(entry);
                }
            } else {
                // Values are set on the data entity directly rather than through the model's
                // setValue.
                dataEntity.set(prop.getName(), oldData.get(prop.getName()));
            }
        }

        // This is read after the header copy, so it holds the old bill's borrow way.
        Object borrowWay = this.getModel().getValue("eafc_borrow_way");
        if ("1".equals(borrowWay)) {
            DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
            if (fileEntry != null && !fileEntry.isEmpty()) {
                fileEntry.stream().map(e -> e.getLong("eafc_relation_fid1")).toArray();
            }
        }

        if ("2".equals(borrowWay)) {
            DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
            if (volumeEntry != null && !volumeEntry.isEmpty()) {
            }
        }
        //添加备注
        String oldRemark = oldData.getString("eafc_remake");
        // The suffix is added only when it is not already there, so renewing a renewal does not
        // repeat it. A null old remark is treated as empty.
        if (StringUtils.isEmpty(oldRemark) || !oldRemark.contains("(\u589e\u52a0\u7eed\u671f30\u5929)")) {
            this.getModel().setValue("eafc_remake", StringUtils.defaultString(oldRemark).concat("(\u589e\u52a0\u7eed\u671f30\u5929)"));
        }
        DynamicObjectCollection customBusEntry = oldData.getDynamicObjectCollection("eafc_entry_cb");
        // For borrow way "3", an old bill with no eafc_entry_cb rows only gets a warning. The copy
        // above has already been applied.
        if ("3".equals(borrowWay) && (customBusEntry == null || customBusEntry.isEmpty())) {
            this.getView().showTipNotification("\u5f53\u524d\u6ca1\u6709\u7eed\u501f\u5185\u5bb9,\u8bf7\u67e5\u770b\u662f\u5426\u6570\u636e\u95ee\u9898");
        }
        Date oldEndDate = oldData.getDate("eafc_end_time");
        // 续借起始日期为旧借阅单截止日期的次日，并设为最早可选日期
        DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
        // The old bill's end date plus one day is the value that is both set as the minimum and
        // returned.
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);
        return startDate;
    }
}
