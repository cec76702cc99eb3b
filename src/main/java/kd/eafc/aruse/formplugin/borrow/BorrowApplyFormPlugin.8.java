package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;

import org.apache.commons.lang3.StringUtils;

public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * 档案归档明细新增
     *
     * @param pkArray
     */
    @SuppressWarnings("all")
    private void addFileItemOld(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (eafcFile == null || eafcFile.length == 0) return;

        int[] index = getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcFile) {
            getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);
            Date eafcPeriod = value.getDate("eafc_period");
            String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
            getModel().setValue("eafc_period1", period, index[i]);
            getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            getModel().setValue("eafc_relation_fid1", value.get("id"), index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                getModel().setValue("eafc_location_file", location.get("name"), index[i]);
            }
            if (!"1".equals(value.get("eafc_entity_status"))) {
                //实体状态不为“1”时，借阅类型设为“2”
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        //设置关联的id列表
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 档案卷库回显
     */
    @SuppressWarnings("all")
    private void addVolumeItem(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (eafcVolume == null || eafcVolume.length == 0) return;

        int[] index = getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
            getModel().setValue("eafc_period2", period, index[i]);

            getModel().setValue("eafc_org", value.get("eafc_org"), index[i]);
            getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);

            getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);
            getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            getModel().setValue("eafc_relation_fid2", value.get("id"), index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                getModel().setValue("eafc_location_volume", location.get("name"), index[i]);
            }
            i++;
        }
        //不做其他校验
    }


    /**
     * （旧）档案卷库回显
     */
    @SuppressWarnings("all")
    private void addVolumeItemOld(Object[] pkArray) {
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) pk = Long.parseLong((String) pk);
            return pk;
        }).toArray();
        DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_volume"));
        if (eafcVolume == null || eafcVolume.length == 0) return;

        int[] index = getModel().batchCreateNewEntryRow("eafc_eafc_entryentity", eafcVolume.length);

        StringBuilder idList = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcVolume) {
            getModel().setValue("eafc_archivenum2", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_file_sign2", value.get("eafc_volume_name"), index[i]);
            Date eafcPeriod = value.getDate("eafc_eafc_period");
            String period = DateUtils.formatDate(eafcPeriod, "yyyy年MM月");
            getModel().setValue("eafc_period2", period, index[i]);

            getModel().setValue("eafc_org", value.get("eafc_org"), index[i]);
            getModel().setValue("eafc_arcorg2", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_encrypt_type2", value.get("eafc_eafc_encrypt_type"), index[i]);

            getModel().setValue("eafc_entity_status2", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            getModel().setValue("eafc_volume", value.get("eafc_eafc_volume"), index[i]);
            getModel().setValue("eafc_open_log2", value.get("eafc_eafc_open_log"), index[i]);
            getModel().setValue("eafc_desc", value.get("eafc_eafc_desc"), index[i]);
            getModel().setValue("eafc_storage_period2", value.get("eafc_eafc_storage_period"), index[i]);
            getModel().setValue("eafc_relation_fid2", value.get("id"), index[i]);
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            if (null != location) {
                getModel().setValue("eafc_location_volume", location.get("name"), index[i]);
            }
            if (!"1".equals(value.get("eafc_eafc_eafc_entity_status"))) {
                //实体状态不为“1”时，借阅类型设为“2”
                getModel().setValue("item_eafc_borrow_type", "2");
            }
            idList.append(value.get("id")).append(",");
            i++;
        }
        //设置关联的id列表
        idList.deleteCharAt(idList.lastIndexOf(","));
        getModel().setValue("eafc_relation_fid_lists", idList);
    }

    /**
     * 初始化卷内文件下拉列表
     */
    private void initVolumeFileList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefile_in_inh");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setCustomParam("CUS_INIT", "CUS_INIT");
        lsp.getOpenStyle().setTargetKey("eafc_advconchildpanelap1");
        lsp.setShowTitle(false);
        getView().showForm(lsp);
    }

    private String getBorrowNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy("JY:NUM" + date, 1);
        CACHE.expireAfter("JY:NUM" + date, 24 * 60 * 60);
        return String.format("JYD_%s%04d", date, incr);
    }

    @SuppressWarnings("all")
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String borrowStatus = (String) getModel().getValue("billstatus");
        // 仅已审批和已到期可查看链接
        if (!BorrowStatusEnum.APPROVED.getStatus().equals(borrowStatus)
                && !BorrowStatusEnum.DUE.getStatus().equals(borrowStatus)) return;
        DynamicObject borrowWayType = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
        String fieldName = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject rowData = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                .filter(data -> data.getInt("seq") == evt.getRowIndex() + 1)
                .collect(Collectors.toList()).get(0);
        switch (fieldName) {
            /*凭证号*/
            case "eafc_file_code1": {
                RequestContext context = RequestContext.get();
                String relationFid = rowData.getString("eafc_relation_fid1");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Arrays.asList(relationFid));
                String allowDownload = (String) getModel().getValue("eafc_allow_download");
                Boolean isDownload = "1".equals(allowDownload);
                parameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
                Long userId = Long.parseLong(context.getUserId());
                if (-1L == userId) {
                    //添加水印
                    putWaterMark(parameter);
                }
                getView().showForm(parameter);
                break;
            }
            case "eafc_vouchernum_pz": {
                showVoucherDetail(rowData);
                break;
            }
            /*单据编号*/
            case "eafc_billno_dj": {
                FormShowUtil.showSingleFileOfUuid("查看单据", rowData.getString("eafc_relation_uuid_dj"), getView());
                break;
            }
            /*发票编号*/
            case "invocie_serial_no": {
                String serialNo = rowData.getString("invocie_serial_no");
                showInvoice(serialNo);
                break;
            }
            /*银行对账*/
            case "eafc_tradeid_yhhd": {
                String billUuid = rowData.getString("eafc_uuid_yhhd");
                showBank(billUuid);
                break;
            }
            case "eafc_archivenum_xjrj": {
                // 现金日记账
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_xjrj"), getView());
                break;
            }
            case "eafc_archivenum_yhck": {
                // 银行存款日记账
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_yhck"), getView());
                break;
            }
            case "eafc_assetscard_code_gdzc": {
                // 固定资产卡片
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_gdzc"), getView());
                break;
            }
            case "eafc_type_nb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_nb"), getView());
                break;
            }
            case "eafc_type_bnb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_bnb"), getView());
                break;
            }
            case "eafc_type_jb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_jb"), getView());
                break;
            }
            case "eafc_type_yb": {
                FormShowUtil.showSingleFileOfBaseBillId("查看详情", rowData.getLong("eafc_relation_fid_yb"), getView());
                break;
            }
            case "eafc_file_code_cb": {
                RequestContext context = RequestContext.get();
                String relationFid = rowData.getString("eafc_relation_fid_cb");

                if (null == borrowWayType) {
                    break;
                }
                String busNum = borrowWayType.getString("number");

                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("eafc_voucher_details");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setCustomParam("voucherId", Collections.singletonList(relationFid));
                String allowDownload = (String) getModel().getValue("eafc_allow_download");
                Boolean isDownload = "1".equals(allowDownload);
                parameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
                if ("FP".equals(busNum)) {
                    parameter.setCustomParam("sourceType", "3");
                }
                Long userId = Long.parseLong(context.getUserId());
                if (-1L == userId) {
                    //添加水印
                    putWaterMark(parameter);
                }
                getView().showForm(parameter);
                break;
            }
            default:
                break;
        }
    }

    //银行对账
    @SuppressWarnings("all")
    private void showBank(String billUuid) {
        FormShowParameter formShowParameter = FormShowUtil.formShowUtils(billUuid);
        getView().showForm(formShowParameter);
    }

    @SuppressWarnings("all")
    private void showInvoice(String serialNo) {
        QFilter serialNoQf = new QFilter("serial_no", "=", serialNo);
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("eafc_invoice", "download_url", new QFilter[]{serialNoQf});
        if (mainInvoice != null) {
            String url = mainInvoice.getString("download_url");
            FormShowUtil.showSingleFileOfFileUrl("查看发票", url, getView(), null);
        }
    }

    /**
     * 查看凭证详情
     *
     * @param rowData 行数据
     */
    private void showVoucherDetail(DynamicObject rowData) {
        FormShowParameter parameter = new FormShowParameter();
        // 查看凭证详情
        Object rsId = rowData.getString("eafc_relation_fid_pz");

        //加载查看表单
        FormShowParameter billShowParameter = new FormShowParameter();

        billShowParameter.setFormId(StringUtils.equals(getUnifiedAccessSwitch(), "1") ? "eafc_voucher_view" : "eafc_voucher_details");
        String allowDownload = (String) getModel().getValue("eafc_allow_download");
        Boolean isDownload = "1".equals(allowDownload);
        billShowParameter.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.VIEW);
        // 传入id
        billShowParameter.setCustomParam("voucherId", Arrays.asList(rsId.toString()));
        getView().showForm(billShowParameter);
    }


    /**
     * 获取统一档案一体化查阅开关配置
     *
     * @return
     */
    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return "2";
    }


    /**
     * 设置水印文字信息
     *
     * @param parameter
     */
    private void putWaterMark(FormShowParameter parameter) {
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) getModel().getValue("eafc_borrow_user");
        String remark = "";
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long waterMarkUserId = creator.getLong("id");
        if (StringUtil.isNotBlank(borrowUser)) {
            remark = remark + borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark = remark + " " + borrowRemark;
        }
        parameter.setCustomParam("PARAM_WATERMASK_USER", waterMarkUserId);
        parameter.setCustomParam("PARAM_WATERMASK_REMARK", remark);
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit) evt.getSource()).getKey();
            switch (key) {
                case "eafc_borrow_user":
                    BasedataEdit basedataEdit = getControl("eafc_select_borrow_user");
                    basedataEdit.click();
                    break;
                case "eafc_borrow_dept":
                    BasedataEdit deptEdit = getControl("eafc_select_dept");
                    deptEdit.click();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置借阅人信息
     *
     * @param userId
     */
    private void setUserInfo(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        getModel().setValue("eafc_borrow_user", user.get("name"));
        getModel().setValue("eafc_select_borrow_user", user);

        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if (orgsUserJoin.size() == 1) {
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org");
            getModel().setValue("eafc_borrow_dept", bosOrg.getString("name"));
            getModel().setValue("eafc_select_dept", bosOrg);
        }

        getModel().setValue("eafc_borrow_email", user.get("email"));
        getModel().setValue("eafc_borrow_phone", user.get("phone"));
    }

    /**
     * @return true:校验成功,有权限
     */
    private boolean verityDownLoadPermission() {
        RequestContext context = RequestContext.get();
        String userId = context.getUserId();
        // 当前用户非管理员，因为管理员默认都拥有操作权限
        if (!"-1".equals(userId) && !StringUtil.isBlank(userId)) {
            // 获取指定form绑定的实体
            MainEntityType metaDataType = MetadataServiceHelper.getDataEntityType("eafc_voucher_details");
            // appId
            String appId = metaDataType.getAppId();
            long orgId = context.getOrgId();
            DynamicObjectCollection permDyObj = QueryServiceHelper.query("perm_permitem",
                    "id", new QFilter("number", "=", "QXX0001").toArray());
            // 未找到该权限项时,可以进行操作
            if (permDyObj.size() == 0) {
                return true;
            } else {
                int hasPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId, appId,
                        "eafc_voucher_details", permDyObj.get(0).getString("id"));
                //有权限：1，无权限：0
                return hasPerm == 1;
            }
        } else {
            //用户为管理员或用户id为空，视为有权限
            return true;
        }
    }
}
