package kd.eafc.aruse.formplugin.borrow;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.orm.query.QFilter;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 各种借阅插件
 */

public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {


    /**
     * After the data is bound, this sets a new borrow number on copies, shows or hides toolbar
     * buttons and fields by bill status, fills each entry row's shelf location from its source
     * record, and for volume borrowing preselects the first volume.
     */
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean isCopy = false;
        // A missing or null "iscopy" parameter means the form is not a copy; a present value must
        // be a Boolean or the cast throws.
        if (customParams != null && customParams.get("iscopy") != null) {
            isCopy = (boolean) customParams.get("iscopy");
        }
        if (isCopy) {
            this.getModel().setValue("eafc_borrow_no", this.getBorrowNo());
        }
        String borrowStatus = (String) this.getModel().getValue("billstatus");
        // An empty status counts as a new bill, so save and submit stay visible until the bill
        // leaves the unsubmitted or rejected state.
        if (StringUtil.isEmpty(borrowStatus) || BorrowStatusEnum.UNSUBMIT.getStatus().equals(borrowStatus) ||
                BorrowStatusEnum.REJECTED.getStatus().equals(borrowStatus)) {
            this.getView().setVisible(true, "bar_save", "bar_submit");
        } else {
            this.getView().setVisible(false, "bar_save", "bar_submit");
        }
        String stopReason = (String) this.getModel().getValue("eafc_stop_reason");
        // The stop reason field is only ever hidden here, never made visible, so it relies on
        // being visible by default.
        if (StringUtil.isEmpty(stopReason)) {
            this.getView().setVisible(false, "eafc_stop_reason");
        }
        // The borrow address is shown only for approved or due bills.
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus) &&
            !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) {
            this.getView().setVisible(false, "eafc_borrow_address");
        }else{
            this.getView().setVisible(true, "eafc_borrow_address");
        }
        String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        if ("1".equals(borrowWay)) { //借阅档案
            //获取卷内文件表头的借阅地点（档案）
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entryentity");
            if (!entryEntity.isEmpty()) {
                // The set drops duplicate ids, so a record referenced by several rows is loaded
                // once.
                Set<Long> relationFids = entryEntity.stream().map(item -> item.getLong("eafc_relation_fid1")).collect(Collectors.toSet());
                if (!relationFids.isEmpty()) {
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_base_bill", "id,eafc_shelf_location_obj");
                    // This return leaves the whole method, so the download and view button rules
                    // and the first volume selection below do not run either.
                    if (baseBillMap.isEmpty()) {
                        return;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        // The row value is read as a String and parsed, so every row must hold a
                        // numeric id; parseLong throws on null or non-numeric text.
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid1", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        // Rows whose record was not loaded, or whose record has no shelf location,
                        // keep the location they already had.
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_file", location.get("name"), i);
                            }
                        }
                    }
                }
            }
        } else if ("2".equals(borrowWay)) {//借阅案卷
            //获取案卷文件表头的借阅地点（案卷实体）
            DynamicObjectCollection entryEntity =  this.getModel().getEntryEntity("eafc_eafc_entryentity");
            if (!entryEntity.isEmpty()) {
                Set<Long> relationFids = entryEntity.stream().map(item -> item.getLong("eafc_relation_fid2")).collect(Collectors.toSet());
                if (!relationFids.isEmpty()) {
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_volume", "id,eafc_shelf_location_obj");
                    // This return also skips everything after the borrow way branches, including
                    // selecting the first volume.
                    if (baseBillMap.isEmpty()) {
                        return;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid2", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_volume", location.get("name"), i);
                            }
                        }
                    }
                }
            }
        } else if ("3".equals(borrowWay)) {//借阅单据
            // The borrow way type is dereferenced without a null check, so borrow way "3" requires
            // it to be filled.
            DynamicObject eafc_borrow_way_type = (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
            String businessNum = eafc_borrow_way_type.getString("number");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entry_cb");
            // An empty entry returns from the method, which also skips the download and view
            // button rules below.
            if (entryEntity.isEmpty()) {
                return;
            }
            // Unlike the other two branches, the ids are read from a string field and parsed, so a
            // non-numeric value throws here.
            Set<Long> relationFids = entryEntity.stream().map(item->Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toSet());
            if (!relationFids.isEmpty()){
                //获取单据的借阅地点（抬头字段）
                //发票单独逻辑
                if (!"FP".equals(businessNum)){
                 Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_base_bill", "id,eafc_shelf_location_obj");
                 if (baseBillMap.isEmpty()) {
                    return;
                 }
                 int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
                 for (int i = 0; i < entryRowCount; i++) {
                    Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                    DynamicObject baseBill = baseBillMap.get(relFid);
                    if (null != baseBill) {
                        DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                        if (null != location) {
                            this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                        }
                    }
                 }
                }else {
                    Map<Object, DynamicObject> baseBillMap = QueryUtil.loadToMap(new QFilter[]{new QFilter("id", "in", relationFids)}, "eafc_invoice", "id,eafc_shelf_location_obj");
                    if (baseBillMap.isEmpty()) {
                        return;
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("eafc_entry_cb");
                    for (int i = 0; i < entryRowCount; i++) {
                        Long relFid = Long.parseLong((String) this.getModel().getValue("eafc_relation_fid_cb", i));
                        DynamicObject baseBill = baseBillMap.get(relFid);
                        if (null != baseBill) {
                            DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
                            if (null != location) {
                                this.getModel().setValue("eafc_location_cb", location.get("name"), i);
                            }
                        }
                    }
                }
            }
        }

        String allowDownload = (String) this.getModel().getValue("eafc_allow_download");
        Object billstatus = this.getModel().getValue("billstatus");
        // Both conditions are needed to keep the download buttons: download must be allowed ("1")
        // and the status must be "3" or "7".
        if (!"1".equals(allowDownload)|| (!"3".equals(billstatus)&&!"7".equals(billstatus))) {
            this.getView().setVisible(false, "eafc_batchdown_file1","eafc_batchdown_file2","eafc_batchdown_pz","eafc_batchdown_dj",
                    "eafc_batchdown_fp","eafc_batchdown_yhhd","eafc_batchdown_zz","eafc_batchdown_mxz","eafc_batchdown_xjrj","eafc_batchdown_yhck",
                    "eafc_batchdown_gdzc","eafc_batchdown_nb","eafc_batchdown_bnb","eafc_batchdown_jb","eafc_batchdown_yb","eafc_batchdown_dzd",
                    "eafc_batchdown_sw","eafc_batchdown_ye","eafc_batchdown_cb");
        }
        // The view buttons depend only on the status, not on the download flag.
        if((!"3".equals(billstatus)&&!"7".equals(billstatus))){
            this.getView().setVisible(false, "eafc_batch_view_file","eafc_batch_view_cb");
        }


        //初始状态为借阅案卷时，默认选中案卷单据体第一行并显示其卷内文件
        if ("2".equals(borrowWay)) {
            // Selecting row 0 and showing its files gives the same result as a user clicking the
            // first volume, so the file list is not empty on open.
            int volumeCount = this.getModel().getEntryRowCount("eafc_eafc_entryentity");
            if (volumeCount>0) {
                EntryGrid entryGrid = this.getView().getControl("eafc_eafc_entryentity");
                entryGrid.selectRows(0);
                showVolumeInFileList(0);
            }
        }

    }

    /**
     * Rebuilds the reconciliation entry from its current rows, or from oldData's rows when the
     * form entry is empty. The other add methods below follow the same steps for their own entry
     * and relation field.
     */
    private void addReconciliation(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_ye") ;
        // The fallback applies only when the form entry is empty; a non-empty form entry always
        // wins over oldData.
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_ye");
        }
        if (!dynamicObjects.isEmpty()) {
            // The keys are collected before the entry is cleared, so the rebuild does not depend
            // on rows that deleteEntryData removes.
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_ye")).toArray();
            // The entry is cleared first so that rebuilding from the keys does not leave the old
            // rows next to the new ones.
            this.getModel().deleteEntryData("eafc_entry_ye");
            addReconciliationItem(pkArray);
        }
    }

    private void addTax(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_sw");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_sw");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_sw")).toArray();
            this.getModel().deleteEntryData("eafc_entry_sw");
            addTaxItem(pkArray);
        }
    }

    private void addStatement(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_dzd");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_dzd");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_dzd")).toArray();
            this.getModel().deleteEntryData("eafc_entry_dzd");
            addStatementItem(pkArray);
        }
    }

    private void addMonth(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_yb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_yb");
            addMonthItem(pkArray);
        }
    }

    private void addQuarter(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_jb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_jb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_jb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_jb");
            addQuarterItem(pkArray);
        }
    }

    private void addHalfYear(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_bnb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_bnb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_bnb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_bnb");
            addHalfYearItem(pkArray);
        }
    }

    private void addYear(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_nb");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_nb");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_nb")).toArray();
            this.getModel().deleteEntryData("eafc_entry_nb");
            addYearItem(pkArray);
        }
    }

    private void addAssetsCard(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_gdzc");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_gdzc");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_gdzc")).toArray();
            this.getModel().deleteEntryData("eafc_entry_gdzc");
            addAssetCardItem(pkArray);
        }
    }

    private void addBankDeposit(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yhck");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yhck");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_yhck")).toArray();
            this.getModel().deleteEntryData("eafc_entry_yhck");
            addBankDepositItem(pkArray);
        }
    }

    private void addCash(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_xjrj");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_xjrj");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_xjrj")).toArray();
            this.getModel().deleteEntryData("eafc_entry_xjrj");
            addCashItem(pkArray);
        }
    }

    private void addSubledger(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_mxz");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_mxz");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_mxz")).toArray();
            this.getModel().deleteEntryData("eafc_entry_mxz");
            addSubledgerItem(pkArray);
        }
    }

    private void addLedger(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_zz");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_zz");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_zz")).toArray();
            this.getModel().deleteEntryData("eafc_entry_zz");
            addLedgerItem(pkArray);
        }
    }

    private void addBank(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_yhhd");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_yhhd");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_yhhd")).toArray();
            this.getModel().deleteEntryData("eafc_entry_yhhd");
            addBankItem(pkArray);
        }
    }

    private void addInvoice(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_fp");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_fp");
        }
        if (!dynamicObjects.isEmpty()) {
            // Invoice keys are read as strings, while every other entry reads its relation field
            // with getLong.
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("eafc_relation_fid_fp")).toArray();
            this.getModel().deleteEntryData("eafc_entry_fp");
            addInvoiceItem(pkArray);
        }
    }

    private void addVoucher(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_pz");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_pz");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_pz")).toArray();
            this.getModel().deleteEntryData("eafc_entry_pz");
            addVoucherItem(pkArray);
        }
    }

    private void addBill(DynamicObject oldData) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("eafc_entry_dj");
        if (dynamicObjects.isEmpty()&&null!=oldData) {
            dynamicObjects = oldData.getDynamicObjectCollection("eafc_entry_dj");
        }
        if (!dynamicObjects.isEmpty()) {
            Object[] pkArray = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("eafc_relation_fid_dj")).toArray();
            this.getModel().deleteEntryData("eafc_entry_dj");
            addBillItem(pkArray);
        }
    }

    /**
     * On every property change, not only a date change, the range minimum is reset to the current
     * moment unless the bill type is "2", so earlier dates cannot be picked.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String billType = (String)this.getModel().getValue("eafc_bill_type");
        if (!"2".equals(billType)) {
            DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
            headFieldEdit.setMinDate(new Date());
        }
    }

    /**
     * Only the "confirm_back" callback closes the view; any other id is ignored. The id must be
     * non-null, since a switch on a null String throws NullPointerException.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch(callBackId) {
            case "confirm_back":
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
