package kd.eafc.common.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;

/**
 * Writes the store's records for physical archives leaving with a borrow: the stock-out
 * {@code fpy_storage_manage} and the pending storage-in {@code fpy_storage_in} that the return
 * waits for. Both start in status "1" and are keyed by the borrow number ({@code fpy_apply_no}).
 */
public class StorageOutServiceHelper {

    private static final Log logger = LogFactory.getLog(StorageOutServiceHelper.class);

    /**
     * Saves one stock-out and one pending storage-in, each with a row per item.
     */
    public void storageOut(StorageOutModel model) {
        SaveServiceHelper.save(new DynamicObject[]{
                toBill("fpy_storage_manage", "CK_", model), toBill("fpy_storage_in", "RK_", model)});
        logger.info("storage out of borrow " + model.getApplyNo() + ": " + model.getItemList().size() + " items");
    }

    private DynamicObject toBill(String entityName, String prefix, StorageOutModel model) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
        bill.set("billno", prefix + model.getApplyNo());
        bill.set("billstatus", "1");
        bill.set("fpy_apply_no", model.getApplyNo());
        bill.set("fpy_applicant", model.getApplicant());
        bill.set("fpy_apply_org", model.getApplyOrg());
        bill.set("fpy_apply_time", model.getApplyTime());
        bill.set("fpy_store_type", model.getType());
        bill.set("fpy_carrier_type", model.getCarrierType());
        bill.set("fpy_manuscript", model.getManuscript());
        bill.set("fpy_giveback", model.getGiveBack());
        bill.set("fpy_giveback_date", model.getGiveBackDate());
        bill.set("fpy_remark", model.getRemark());
        bill.set("fpy_total_amount", model.getTotalAmount());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (StorageOutItemModel item : model.getItemList()) {
            DynamicObject row = rows.addNew();
            row.set("fpy_box_no", item.getBoxNo());
            row.set("fpy_archivenum", item.getArchiveNum());
            row.set("fpy_file_sign", item.getFileSign());
            row.set("fpy_bill_amount", item.getBillAmount());
            row.set("fpy_location", item.getLocationObj() == 0 ? null : item.getLocationObj());
        }
        return bill;
    }
}
