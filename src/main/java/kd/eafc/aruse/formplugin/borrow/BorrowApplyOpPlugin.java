/*
 * Handles the operations of the archive borrow application bill. It registers a validator, loads
 * every field, and then works in three stages. On save and submit it sets the status code, the
 * count text and a whole-day date range. On audit and agree it writes a volume backup log, then
 * either issues a storage-out or moves return dates on existing storage records, then creates or
 * updates the borrow management record and emails the borrower. After the save and submit
 * transaction it copies billno into eafc_borrow_no. Later stages rely on values written earlier:
 * the count text from save or submit is parsed at audit, and eafc_borrow_no is the key used for
 * storage, management and email.
 */
package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.aruse.opplugin.BorrowApplyValidator;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;
import kd.eafc.common.servicehelper.StorageOutServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.VolumeBackLogHelper;

import org.apache.commons.collections.CollectionUtils;

/*
 * 档案借阅单操作插件
 */
public class BorrowApplyOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Only the public sendEmail writes to this logger; it logs the recipients and content before
     * sending and the raw result map after.
     */
    private static final Log logger = LogFactory.getLog(BorrowApplyOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds BorrowApplyValidator to the validators the platform runs for the bills of this
        // operation.
        e.addValidator(new BorrowApplyValidator());
    }

    /**
     * 准备需要操作的字段
     *
     * @param e 准备需要操作的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field of the bill type is requested because the transaction hooks read many header
        // fields, reference objects such as creator and eafc_borrow_way_type, and all three entry
        // collections.
        MainEntityType billEntityType = this.billEntityType;
        // 添加实体中所有字段
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Keys other than save, submit, audit and agree leave the bills untouched in this hook.
        String optKey = e.getOperationKey();
        DynamicObject[] borrowApplys = e.getDataEntities();
        if ("save".equals(optKey) || "submit".equals(optKey)) {
            for (DynamicObject borrowApply : borrowApplys) {
                String borrowWay = borrowApply.getString("eafc_borrow_way");
                // Save writes status "1" and submit writes "2", replacing whatever the form held.
                borrowApply.set("eafc_borrow_status", "save".equals(optKey) ? "1" : "2");
                // 设置借阅数量0卷/0件
                if ("2".equals(borrowWay)) {
                    // The count text is the row count of the entry that matches the borrow way
                    // plus a one-character unit: way "2" gives volumes (3 rows gives "3卷"), ways
                    // "1" and "3" give items. Any other way leaves the count as it was.
                    // toStorageOutModel drops the last character and parses the rest, so the unit
                    // must stay a single character.
                    borrowApply.set("eafc_borrow_count", borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity").size() + "卷");
                } else if ("1".equals(borrowWay)) {
                    borrowApply.set("eafc_borrow_count", borrowApply.getDynamicObjectCollection("eafc_entryentity").size() + "件");
                } else if ("3".equals(borrowWay)) {
                    // Way "3" expects eafc_borrow_way_type to be filled, since getString is called
                    // on it directly.
                    DynamicObject businessObj = borrowApply.getDynamicObject("eafc_borrow_way_type");
                    businessObj.getString("number");
                    borrowApply.set("eafc_borrow_count", borrowApply.getDynamicObjectCollection("eafc_entry_cb").size() + "件");
                }

                if (null != borrowApply.getDate("eafc_start_time")) {
                    // The start time is cut back to midnight, so 14:30 on the chosen day becomes
                    // 00:00:00 of that day.
                    String startTime = DateUtils.formatDate(borrowApply.getDate("eafc_start_time"), "yyyy-MM-dd") + " 00:00:00";
                    borrowApply.set("eafc_start_time", DateUtils.parseDate(startTime));
                }

                if (null != borrowApply.get("eafc_end_time")) {
                    // The end time is pushed to 23:59:59, so the borrow range covers both boundary
                    // days in full.
                    String endTime = DateUtils.formatDate(borrowApply.getDate("eafc_end_time"), "yyyy-MM-dd") + " 23:59:59";
                    borrowApply.set("eafc_end_time", DateUtils.parseDate(endTime));
                }

            }
        } else if ("audit".equals(optKey)) {
            for (DynamicObject borrowApply : borrowApplys) {
                // Audit and agree run the same three steps in the same order for each bill: backup
                // log, storage out, borrow management record.
                saveApprovalVolumeToLog(borrowApply);

                saveStorageOut(borrowApply);

                saveBorrowManage(borrowApply);
            }

        } else if ("agree".equals(optKey)) {
            for (DynamicObject borrowApply : borrowApplys) {
                saveApprovalVolumeToLog(borrowApply);

                saveStorageOut(borrowApply);

                saveBorrowManage(borrowApply);
            }
        }
    }

    /**
     * Builds the approval notice for one bill and sends it to the single address in
     * eafc_borrow_email, returning whatever the list overload returns.
     */
    private boolean sendEmail(DynamicObject borrowApply){
        DynamicObject[] borrowApplies = new DynamicObject[]{borrowApply};
        //是否是有文本
        boolean isElectronic= "1".equals(borrowApply.getString("eafc_borrow_type"));
        //邮件的内容
        StringBuilder contentSb = new StringBuilder();
        // The first placeholder is the borrow number and the second is a guest link that EafcUtil
        // builds for this form and the bill id.
        String content = String.format("您的借阅单号：%s申请已通过，请使用 %s 进行查看。",
                borrowApply.getString("eafc_borrow_no"), EafcUtil.getGuestUrl(null,"eafc_aruse_borrow_apply", borrowApply.getString("id")));
        contentSb.append(content);
        // Only when eafc_borrow_type is not "1" is the sentence added that asks the borrower to
        // collect the physical archives from the storeroom and confirm the storage-out.
        if(!isElectronic){
            contentSb.append("申请中的实物档案请到库房中领取并作出库确认！");
        }

        String title="档案借阅";
        String email = borrowApply.getString("eafc_borrow_email");
        List<String> emails=new ArrayList<>();
        // A blank or missing address is still put in the list as it stands, so the outcome depends
        // on EmailHandler.
        emails.add(email);
        return sendEmail(title,emails,contentSb.toString());

    }

    /**
     * Sends one HTML mail to every address in the list through EmailHandler and reports success
     * from the code in the returned map.
     */
    public boolean sendEmail(String title,List<String>emails,String content){

        logger.info("sendEmail emails={}, content={}", JSONObject.toJSONString(emails),content);

        // 实例化对象
        EmailInfo emailInfo = new EmailInfo();
        // 设置邮件标题
        emailInfo.setTitle(title);
        // 设置邮件主题内容 支持HTML文本内容
        emailInfo.setContentMimeType("HTML");
        // Content支持HTML文本内容
        emailInfo.setContent(content);
        // 设置邮件收件人 可多个
        emailInfo.setReceiver(emails);
        // 开始调用发送邮件发放
        Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
        logger.info("sendEmail result={}", JSONObject.toJSONString(result));
        // The map is expected to carry a code entry, because it is dereferenced directly. Code "0"
        // gives true and any other code gives false, which in saveBorrowManage leaves the notice
        // status at "1".
        if("0".equals(result.get("code").toString())){
            return true;
        }

        return false;
    }


    /**
     * Writes the borrow management side. A bill with originally_eafc_borrow_no re-dates the
     * management record and the earlier application that carry that number. Any other bill gets a
     * new fpy_borrow_manage record, and only this branch sends the email.
     */
    private void saveBorrowManage(DynamicObject borrowApply) {
        // 借阅管理表
        String oldBorrowNo = borrowApply.getString("originally_eafc_borrow_no");
        if (StringUtils.isNotEmpty(oldBorrowNo)) {
            QFilter qFilter = new QFilter("eafc_borrow_no", "=", oldBorrowNo);
            // Only the listed fields are loaded, so they are the only ones that can be changed and
            // saved here. If no record matches, this part is skipped.
            DynamicObject borrowManage = BusinessDataServiceHelper.loadSingle("fpy_borrow_manage", "id,billstatus,eafc_end_time,eafc_return_date,eafc_slippage", qFilter.toArray());
            if (borrowManage != null) {
                borrowManage.set("eafc_end_time", borrowApply.get("eafc_end_time"));
                borrowManage.set("eafc_return_date", borrowApply.get("eafc_end_time"));
                borrowManage.set("billstatus", BorrowStatusEnum.APPROVED.getStatus());
                // Slippage goes back to 0 and the return date moves to the new end time, so the
                // record counts from the new deadline.
                borrowManage.set("eafc_slippage", 0);
                SaveServiceHelper.save(new DynamicObject[]{borrowManage});
            }
            QFilter applyOldFilter = new QFilter("eafc_borrow_no", "=", oldBorrowNo);
            // The earlier application is found by the same borrow number and gets the same four
            // values as the management record. Each is saved on its own.
            DynamicObject borrowApplyOld = BusinessDataServiceHelper.loadSingle("eafc_aruse_borrow_apply", "id,billstatus,eafc_end_time,eafc_return_date,eafc_slippage", applyOldFilter.toArray());
            if (null != borrowApplyOld) {
                borrowApplyOld.set("eafc_end_time", borrowApply.get("eafc_end_time"));
                borrowApplyOld.set("eafc_return_date", borrowApply.get("eafc_end_time"));
                borrowApplyOld.set("billstatus", BorrowStatusEnum.APPROVED.getStatus());
                borrowApplyOld.set("eafc_slippage", 0);
                SaveServiceHelper.save(new DynamicObject[]{borrowApplyOld});
            }

        } else {
            // The new management record copies the header fields of the application. Entry rows
            // are not copied here.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_borrow_manage");
            dynamicObject.set("eafc_borrow_no", borrowApply.get("eafc_borrow_no"));
            dynamicObject.set("eafc_borrow_reason_type", borrowApply.get("eafc_borrow_reason_type"));
            dynamicObject.set("eafc_borrow_manuscript", borrowApply.get("eafc_borrow_manuscript"));
            // The carrier type is "2" only for borrow way "2" and "1" for every other way.
            // toStorageOutModel uses "3" for the other ways.
            if ("2".equals(borrowApply.getString("eafc_borrow_way"))) {
                dynamicObject.set("eafc_carrier_type", "2");
            } else {
                dynamicObject.set("eafc_carrier_type", "1");
            }
            dynamicObject.set("eafc_borrow_count", borrowApply.get("eafc_borrow_count"));
            dynamicObject.set("eafc_start_time", borrowApply.get("eafc_start_time"));
            dynamicObject.set("eafc_end_time", borrowApply.get("eafc_end_time"));
            dynamicObject.set("eafc_borrow_user", borrowApply.get("eafc_borrow_user"));
            dynamicObject.set("eafc_borrow_dept", borrowApply.get("eafc_borrow_dept"));
            dynamicObject.set("eafc_borrow_type", borrowApply.get("eafc_borrow_type"));
            // Recall and notice status both start at "1". Notice becomes "2" only after a
            // successful send.
            dynamicObject.set("fpy_recall_status", "1");
            dynamicObject.set("eafc_slippage", borrowApply.get("eafc_slippage"));
            dynamicObject.set("fpy_notice_status", "1");
            dynamicObject.set("billstatus", BorrowStatusEnum.APPROVED.getStatus());
            dynamicObject.set("eafc_return_date", borrowApply.get("eafc_end_time"));
            dynamicObject.set("eafc_arcorg", borrowApply.get("eafc_arcorg"));
            dynamicObject.set("eafc_borrow_way", borrowApply.get("eafc_borrow_way"));
            //借阅方式
            DynamicObject borrowWayObj=(DynamicObject)borrowApply.get("eafc_borrow_way_type");
            if(null!=borrowWayObj){
                String borrowWayType=borrowWayObj.getString("number");
                dynamicObject.set("eafc_borrow_way_type",borrowWayType);
            }
            //借阅原因
            dynamicObject.set("eafc_borrow_reason", borrowApply.get("eafc_borrow_reason"));
            //邮箱
            dynamicObject.set("eafc_borrow_email", borrowApply.get("eafc_borrow_email"));
            dynamicObject.set("creator", borrowApply.get("creator"));
            dynamicObject.getString("eafc_borrow_way");
            // The email goes out before the record is saved, so its result can be stored in the
            // same save.
            boolean send=sendEmail(borrowApply);

            if(send){
                dynamicObject.set("fpy_notice_status", "2");
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    private void saveItemByIds(DynamicObject borrowApply, DynamicObject borrowManage) {
        String borrowWay = borrowApply.getString("eafc_borrow_way");
        DynamicObject businessObj = borrowApply.getDynamicObject("eafc_borrow_way_type");
        businessObj.getString("number");
        if ("1".equals(borrowWay)) {
            borrowApply.getDynamicObjectCollection("eafc_entryentity");
            saveItem(borrowApply, borrowManage, "eafc_entryentity");

        } else if ("2".equals(borrowWay)) {
            borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity");
            saveItem(borrowApply, borrowManage, "eafc_eafc_entryentity");
        } else {
            borrowApply.getDynamicObjectCollection("eafc_entry_cb");
            saveItem(borrowApply, borrowManage, "eafc_entry_cb");
        }
    }

    /**
     * Copies each row of the named entry of the application into a new row of the entry with the
     * same name on the target record. The property list is taken from the type of the first row.
     * An empty source returns before the target is touched, and two source rows give two new
     * target rows.
     */
    private void saveItem(DynamicObject borrowApply, DynamicObject borrowManage, String entryId) {
        DynamicObjectCollection entryDyCol = borrowApply.getDynamicObjectCollection(entryId);
        if (entryDyCol.isEmpty()) {
            return;
        }
        DynamicObject entryFirst = entryDyCol.get(0);
        DynamicObjectType entryType = entryFirst.getDynamicObjectType();
        DataEntityPropertyCollection properties = entryType.getProperties();

        DynamicObjectCollection borrowManageCol = borrowManage.getDynamicObjectCollection(entryId);
        DynamicObjectType manageDyType = borrowManageCol.getDynamicObjectType();
        DataEntityPropertyCollection manageDyProps = manageDyType.getProperties();

        for (int i = 0; i < entryDyCol.size(); i++) {
            DynamicObject entry = entryDyCol.get(i);
            DynamicObject borrowEntry = borrowManageCol.addNew();
            for (IDataEntityProperty prop : properties) {
                String name = prop.getName();
                Object entryVal = entry.get(name);
                IDataEntityProperty manageProp = manageDyProps.get(name);
                // Names missing on the target are skipped. id and seq are also skipped, so each
                // new row keeps its own identity and order.
                if (manageProp == null || "id".equals(name) || "seq".equals(name)) {
                    continue;
                }
                String alias = manageProp.getAlias();
                // Only properties whose target property has a non-blank alias are copied.
                if (StringUtil.isBlank(alias)) {
                    continue;
                }
                borrowEntry.set(name, entryVal);
            }
        }
    }

    private void saveItemIdsOld(DynamicObject borrowApply, DynamicObject borrowManage, String eafcEntry, String relationId, String entityId) {
        DynamicObjectCollection itemCollection = borrowApply.getDynamicObjectCollection(eafcEntry);
        StringBuilder idList = new StringBuilder();
        if (CollectionUtils.isNotEmpty(itemCollection)) {
            for (DynamicObject itemDynamicObject : itemCollection) {
                if ("eafc_invoice".equals(entityId)) {
                    String serialNo = itemDynamicObject.getString(relationId);
                    QFilter filter = new QFilter("serial_no", "in", serialNo);
                    DynamicObject invoice = QueryServiceHelper.queryOne(entityId, "id,serial_no", new QFilter[]{filter});
                    idList.append(invoice.get("id")).append(",");
                } else {
                    idList.append(itemDynamicObject.get("id")).append(",");
                }
            }
        }
        if (idList.length() > 0) {
            idList.deleteCharAt(idList.lastIndexOf(","));
            borrowManage.set("eafc_relation_fid_lists", idList);
        }
    }

    /**
     * Writes a backup log only when the borrow way equals BorrowWay.VAR_2; other ways return at
     * once.
     */
    private void saveApprovalVolumeToLog(DynamicObject borrowApply) {
        //借阅方式为案卷时，生成评估备份日志
        if (!EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowApply.getString("eafc_borrow_way"))) {
            return;
        }
        DynamicObjectCollection appraiseEntryList = borrowApply.getDynamicObjectCollection("eafc_eafc_entryentity");
        //获取归档卷内ID
        List<Object> relationVolumeObjIds = appraiseEntryList.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid2"))).filter(item -> item != 0L).collect(Collectors.toList());
        //获取批次号
        final String batchNum = borrowApply.getString("eafc_borrow_no");
        // The borrow number is used as the batch number, so every volume logged for this bill
        // falls under one batch.
        List<Long> relationVolumeIds = CollectionUtil.convertToLongList(relationVolumeObjIds);
        //生成评估（备份）日志
        VolumeBackLogHelper helper = new VolumeBackLogHelper(batchNum);
        // The helper gets the filtered id list; when every row was zero, that list is empty.
        helper.backVolume(relationVolumeIds);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

    }

    /*
     * 操作事务执行后插件,用于处理向事务系统注册过的数据显示等相关逻辑处理
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final String optKey = e.getOperationKey();
        // billno is copied into eafc_borrow_no after each save and submit. This makes the borrow
        // number available to audit, where it keys the storage-out, the management record and the
        // email.
        if ("save".equals(optKey) || "submit".equals(optKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                String billno = dataEntity.getString("billno");
                dataEntity.set("eafc_borrow_no", billno);
            }
            // All bills of the batch are written back in one call after the copy.
            SaveServiceHelper.update(dataEntities);
        }
    }

    /**
     * Issues a storage-out, or re-dates existing storage records, only when the bill is of type
     * "2" and at least one row of the entry for its way has a qualifying status. For way "1" that
     * is status1 "2", for way "2" status2 "2" or "3", and for way "3" status_cb "2". For example,
     * way "2", type "2" and rows with status2 "1" and "3" qualify. Type "1" never does.
     */
    public void saveStorageOut(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        boolean needStorageOut = false;
        String borrowType = dynamicObject.getString("eafc_borrow_type");
        String borrowWay = dynamicObject.getString("eafc_borrow_way");
        if ("1".equals(borrowWay)) {
            if ("2".equals(borrowType) && dynamicObject.getDynamicObjectCollection("eafc_entryentity").stream().anyMatch(item -> "2".equals(item.getString("eafc_entity_status1")))) {
                needStorageOut = true;
            }
        } else if ("2".equals(borrowWay)) {
            if ("2".equals(borrowType)
                    && dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity").stream()
                    .anyMatch(item -> "2".equals(item.getString("eafc_entity_status2")) || "3".equals(item.getString("eafc_entity_status2")))) {
                needStorageOut = true;
            }
        } else if ("3".equals(borrowWay)) {
            if ("2".equals(borrowType)
                    && dynamicObject.getDynamicObjectCollection("eafc_entry_cb").stream()
                    .anyMatch(item -> "2".equals(item.getString("eafc_entity_status_cb")))) {
                needStorageOut = true;
            }
        }

        if (needStorageOut) {
            // A bill with an original borrow number adds no new storage-out. It moves the
            // give-back date of the storage records opened under the earlier number to this bill's
            // end time.
            String oldBorrowNo = dynamicObject.getString("originally_eafc_borrow_no");
            if (StringUtils.isNotEmpty(oldBorrowNo)) {
                QFilter qFilter = new QFilter("fpy_apply_no", "=", oldBorrowNo);
                DynamicObject[] storageIns = BusinessDataServiceHelper.load("fpy_storage_in", "id,fpy_apply_no,fpy_giveback_date,billstatus", qFilter.toArray());
                if (storageIns.length > 0) {
                    for (DynamicObject storageIn : storageIns) {
                        storageIn.set("fpy_giveback_date", dynamicObject.get("eafc_end_time"));
                        // Storage-in records in status "3" are set back to "1"; records in other
                        // statuses keep their status and only get the new date.
                        if ("3".equals(storageIn.getString("billstatus"))) {
                            storageIn.set("billstatus", "1");
                        }
                    }
                    SaveServiceHelper.save(storageIns);
                }
                // 有借阅改期，要倒回去
                QFilter manageFilter = new QFilter("fpy_apply_no", "=", oldBorrowNo);
                // Storage management records under the earlier number get the same new give-back
                // date and are saved together.
                DynamicObject[] storageManages = BusinessDataServiceHelper.load("fpy_storage_manage", "id,fpy_giveback_date", manageFilter.toArray());
                if (storageManages.length > 0) {
                    for (DynamicObject storageManage : storageManages) {
                        storageManage.set("fpy_giveback_date", dynamicObject.get("eafc_end_time"));
                    }
                    SaveServiceHelper.save(storageManages);
                }
            } else {
                StorageOutServiceHelper serviceHelper = new StorageOutServiceHelper();
                // The model is built from the header and entries and handed to
                // StorageOutServiceHelper in one call.
                StorageOutModel model = toStorageOutModel(dynamicObject);
                serviceHelper.storageOut(model);
            }
        }

    }

    /**
     * Maps the application header onto a storage-out model of type FpyStoreType.VAR_4, then adds
     * one item list based on the borrow way. creator and eafc_arcorg must be filled, because their
     * ids are read directly.
     */
    public StorageOutModel toStorageOutModel(DynamicObject dynamicObject) {
        StorageOutModel model = new StorageOutModel();
        model.setApplyNo(dynamicObject.getString("eafc_borrow_no"));
        model.setApplicant(dynamicObject.getDynamicObject("creator").getLong("id"));
        model.setApplyOrg(dynamicObject.getDynamicObject("eafc_arcorg").getLong("id"));
        model.setApplyTime(dynamicObject.getDate("createtime"));
        model.setType(FpyStorageInConstant.FpyStoreType.VAR_4.getValue());
        if ("2".equals(dynamicObject.getString("eafc_borrow_way"))) {
            // Carrier type "2" for borrow way "2", "3" for every other way.
            model.setCarrierType("2");
        } else {
            model.setCarrierType("3");
        }
        model.setManuscript(dynamicObject.getString("eafc_borrow_manuscript"));
        model.setGiveBack(dynamicObject.getString("eafc_must_return"));
        model.setGiveBackDate(dynamicObject.getDate("eafc_end_time"));
        model.setRemark(dynamicObject.getString("eafc_remake"));
        String borrowCount=dynamicObject.getString("eafc_borrow_count");
        // The total comes from the count text written at save or submit: "3卷" loses its last
        // character, leaving "3", which parses to 3. An empty or non-numeric count throws here.
        model.setTotalAmount(Integer.parseInt(borrowCount.substring(0,(borrowCount.length()-1))));
        saveItem(dynamicObject, model);
        return model;
    }

    /**
     * Way "1" links rows to eafc_base_bill through eafc_relation_fid1, and way "2" links rows to
     * eafc_volume through eafc_relation_fid2. Any other way uses the eafc_entry_cb rows and the
     * form found from the borrow way type number.
     */
    private void saveItem(DynamicObject dynamicObject, StorageOutModel model) {
        String borrowWay = dynamicObject.getString("eafc_borrow_way");
        if ("1".equals(borrowWay)) {
            saveStorageOutItem(dynamicObject, model, "eafc_entryentity", "eafc_relation_fid1", "eafc_base_bill");
        } else if ("2".equals(borrowWay)) {
            saveStorageOutItem(dynamicObject, model, "eafc_eafc_entryentity", "eafc_relation_fid2", "eafc_volume");
        } else {
            DynamicObject borrowWayObj = dynamicObject.getDynamicObject("eafc_borrow_way_type");
            String borrowWayType = borrowWayObj.getString("number");
            saveStorageOutItemCb(dynamicObject, model, borrowWayType);
        }

    }

    /**
     * Resolves the target form from the cached business type config by number, then loads every
     * linked record with one id-in query. The items follow the query result, not the entry rows,
     * so an id that matches nothing adds no item. An empty entry leaves the model's item list
     * unset.
     */
    private void saveStorageOutItemCb(DynamicObject dynamicObject, StorageOutModel model, String businessNum) {
        DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection("eafc_entry_cb");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(businessNum);
        String entityId = businessTypeDto.getFormId();
        if (CollectionUtils.isNotEmpty(itemCollection)) {
            DynamicObjectCollection cbBills = null;
            // Each eafc_relation_fid_cb must hold a numeric id; a blank or non-numeric value
            // throws NumberFormatException.
            List<Long> ids = itemCollection.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", ids);
            // Invoice records are read only for box number and shelf location. Other forms also
            // supply archive number, file sign and file count.
            if ("eafc_invoice".equals(entityId)) {
                cbBills = QueryServiceHelper.query(entityId, "eafc_box_no,eafc_shelf_location_obj.id", new QFilter[]{filter});

            } else {
                cbBills = QueryServiceHelper.query(entityId, "eafc_box_no,eafc_archivenum,eafc_file_sign,eafc_filecount,eafc_shelf_location_obj.id", new QFilter[]{filter});

            }

            List<StorageOutItemModel> itemList = new ArrayList<>();
            for (DynamicObject cbBill : cbBills) {
                StorageOutItemModel boxModel = new StorageOutItemModel();
                if ("eafc_invoice".equals(entityId)) {
                    boxModel.setBoxNo(cbBill.getString("eafc_box_no"));
                    boxModel.setLocationObj(cbBill.getLong("eafc_shelf_location_obj.id"));

                } else {
                    boxModel.setBoxNo(cbBill.getString("eafc_box_no"));
                    boxModel.setArchiveNum(cbBill.getString("eafc_archivenum"));
                    boxModel.setFileSign(cbBill.getString("eafc_file_sign"));
                    boxModel.setBillAmount(cbBill.getInt("eafc_filecount"));
                    boxModel.setLocationObj(cbBill.getLong("eafc_shelf_location_obj.id"));

                }
                itemList.add(boxModel);
            }

            model.setItemList(itemList);

        }

    }

    /**
     * Builds one storage-out item per entry row, with one query per row through
     * toStorageOutItemModel, and sets the list only when the entry has rows.
     */
    private void saveStorageOutItem(DynamicObject dynamicObject, StorageOutModel model, String eafcEntry, String relationId, String entityId) {
        DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection(eafcEntry);
        if (CollectionUtils.isNotEmpty(itemCollection)) {
            List<StorageOutItemModel> itemList = new ArrayList<>();
            for (DynamicObject itemDynamicObject : itemCollection) {
                StorageOutItemModel itemModel = toStorageOutItemModel(itemDynamicObject, relationId, entityId);
                itemList.add(itemModel);
            }
            model.setItemList(itemList);
        }
    }

    /**
     * Looks up the record that one entry row points to and copies its storage location data into a
     * new item. The lookup differs by target form. eafc_invoice is matched by serial_no with the
     * relation value as a string. eafc_volume is matched by id and reads eafc_boxnumber. Any other
     * form is matched by id and also reads the file sign.
     */
    public StorageOutItemModel toStorageOutItemModel(DynamicObject itemDynamicObject, String relationId, String entityId) {
        DynamicObject dynamicObject = null;
        StorageOutItemModel model = new StorageOutItemModel();
        if ("eafc_invoice".equals(entityId)) {
            String serialNo = itemDynamicObject.getString(relationId);
            QFilter filter = new QFilter("serial_no", "in", serialNo);
            dynamicObject = QueryServiceHelper.queryOne(entityId, "eafc_box_no,eafc_shelf_location_obj.id", new QFilter[]{filter});

            // The query result is used without a null check, so the referenced record is expected
            // to exist.
            model.setBoxNo(dynamicObject.getString("eafc_box_no"));
            model.setLocationObj(dynamicObject.getLong("eafc_shelf_location_obj.id"));
        } else if ("eafc_volume".equals(entityId)) {
            long id = itemDynamicObject.getLong(relationId);
            QFilter filter = new QFilter("id", "in", id);
            dynamicObject = QueryServiceHelper.queryOne(entityId, "eafc_boxnumber,eafc_archivenum,eafc_filecount,eafc_shelf_location_obj.id", new QFilter[]{filter});

            // Volumes keep their box number in eafc_boxnumber, not eafc_box_no as in the other
            // forms.
            model.setBoxNo(dynamicObject.getString("eafc_boxnumber"));
            model.setArchiveNum(dynamicObject.getString("eafc_archivenum"));
            model.setBillAmount(dynamicObject.getInt("eafc_filecount"));
            model.setLocationObj(dynamicObject.getLong("eafc_shelf_location_obj.id"));
        } else {
            long id = itemDynamicObject.getLong(relationId);
            QFilter filter = new QFilter("id", "in", id);
            dynamicObject = QueryServiceHelper.queryOne(entityId, "eafc_box_no,eafc_archivenum,eafc_file_sign,eafc_filecount,eafc_shelf_location_obj.id", new QFilter[]{filter});

            model.setBoxNo(dynamicObject.getString("eafc_box_no"));
            model.setArchiveNum(dynamicObject.getString("eafc_archivenum"));
            model.setFileSign(dynamicObject.getString("eafc_file_sign"));
            model.setBillAmount(dynamicObject.getInt("eafc_filecount"));
            model.setLocationObj(dynamicObject.getLong("eafc_shelf_location_obj.id"));
        }
        return model;
    }

}
