package kd.eafc.aruse.formplugin.borrow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.watermark.WaterMark;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.aruse.task.VoucherRelationTask;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * Form plugin for the borrow application. It starts background batch downloads of the selected
 * entry rows and filters the department and borrow way pickers.
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Business type numbers excluded from the borrow way picker.
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");


    /**
     * 根据传入的 itemKey 异步下载批量调阅的文件
     *
     * @param itemKey 代表批量下载按钮的唯一标识
     */
    private void verityPermissionDo(String itemKey) {
        // 检查是否有下载权限

        if(!verityDownLoadPermission()){
            getView().showTipNotification("没有批量调阅-查询的权限,无法下载");
            return;
        }
        if ("eafc_batchdown_file1".equals(itemKey)) {
            //档案批量下载
            EntryGrid fileEntity = this.getControl("eafc_entryentity");

            // Row indexes come from the grid but are resolved through the model below. The grid
            // key and entity key must therefore name the same entry.
            int[] selectRows = fileEntity.getSelectRows();

            //判断当前表单数据是否保存后才能进行下载
            DynamicObject dataEntity = getModel().getDataEntity();
            if (dataEntity == null) {
                getView().showTipNotification("请先保存数据!");
                return;
            }

            // An empty selection stops here, so no task is dispatched with an empty id list.
            if (selectRows.length == 0) {
                getView().showTipNotification("请选择下载的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> (DynamicObject) this.getModel().getEntryRowEntity("eafc_entryentity", item)).collect(Collectors.toList());

            JSONArray fileIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid1"))).forEach(fileIds::add);
            String taskId = this.createFileExportFileTask(fileIds);
            // The progress form follows the dispatched task, labelled with this bill's entity
            // name.
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");

        } else if ("eafc_batchdown_file2".equals(itemKey)) {
            //卷批量下载
            EntryGrid fileEntity = this.getControl("eafc_eafc_entryentity");

            int[] selectRows = fileEntity.getSelectRows();

            //判断当前表单数据是否保存后才能进行下载
            DynamicObject dataEntity = getModel().getDataEntity();
            if (dataEntity == null) {
                getView().showTipNotification("请先保存数据!");
                return;
            }

            if (selectRows.length == 0) {
                getView().showTipNotification("请选择下载的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> (DynamicObject) this.getModel().getEntryRowEntity("eafc_eafc_entryentity", item)).collect(Collectors.toList());

            JSONArray volumeIds = new JSONArray();
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid2"))).forEach(volumeIds::add);
            String taskId = this.createVolumeExportFileTask(volumeIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        } else if (itemKey.contains("eafc_batchdown")) {
            switch (itemKey) {
                case "eafc_batchdown_pz":
                    batchdown("eafc_entry_pz","eafc_relation_fid_pz");
                    break;
                case "eafc_batchdown_dj":
                    batchdown("eafc_entry_dj","eafc_relation_fid_dj");
                    break;
                case "eafc_batchdown_fp":
                    batchdown("eafc_entry_fp","eafc_relation_fid_fp");
                    break;
                case "eafc_batchdown_yhhd":
                    batchdown("eafc_entry_yhhd","eafc_relation_fid_yhhd");
                    break;
                case "eafc_batchdown_zz":
                    batchdown("eafc_entry_zz","eafc_relation_fid_zz");
                    break;
                case "eafc_batchdown_mxz":
                    batchdown("eafc_entry_mxz","eafc_relation_fid_mxz");
                    break;
                case "eafc_batchdown_xjrj":
                    batchdown("eafc_entry_xjrj","eafc_relation_fid_xjrj");
                    break;
                case "eafc_batchdown_yhck":
                    batchdown("eafc_entry_yhck","eafc_relation_fid_yhck");
                    break;
                case "eafc_batchdown_gdzc":
                    batchdown("eafc_entry_gdzc","eafc_relation_fid_gdzc");
                    break;
                case "eafc_batchdown_nb":
                    batchdown("eafc_entry_nb","eafc_relation_fid_nb");
                    break;
                case "eafc_batchdown_bnb":
                    batchdown("eafc_entry_bnb","eafc_relation_fid_bnb");
                    break;
                case "eafc_batchdown_jb":
                    batchdown("eafc_entry_jb","eafc_relation_fid_jb");
                    break;
                case "eafc_batchdown_yb":
                    batchdown("eafc_entry_yb","eafc_relation_fid_yb");
                    break;
                case "eafc_batchdown_dzd":
                    batchdown("eafc_entry_dzd","eafc_relation_fid_dzd");
                    break;
                case "eafc_batchdown_sw":
                    batchdown("eafc_entry_sw","eafc_relation_fid_sw");
                    break;
                case "eafc_batchdown_ye":
                    batchdown("eafc_entry_ye","eafc_relation_fid_ye");
                    break;
                case "eafc_batchdown_cb":
                    batchdownCb();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared download for the category entries. entity is the entry key, used both as the grid
     * control key and the model entry key, and id is the field holding each row's relation id.
     */
    private void batchdown(String entity,String id){
        EntryGrid fileEntity = this.getControl(entity);

        int[] selectRows = fileEntity.getSelectRows();

        //判断当前表单数据是否保存后才能进行下载
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity == null) {
            getView().showTipNotification("请先保存数据!");
            return;
        }

        if (selectRows.length == 0) {
            getView().showTipNotification("请选择下载的文件!");
            return;
        }
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> (DynamicObject) this.getModel().getEntryRowEntity(entity, item)).collect(Collectors.toList());

        JSONArray fileIds = new JSONArray();
        // Invoice rows keep their relation ids as strings and go to the invoice task. Every other
        // entry is parsed to Long, so an empty or non-numeric id there throws
        // NumberFormatException.
        if("eafc_entry_fp".equals(entity)){
            selectDyObjs.stream().map(item -> item.getString(id)).forEach(fileIds::add);
            String taskId = this.createInvoiceExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }else {
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString(id))).forEach(fileIds::add);
            String taskId = this.createFileExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }

    }


    /**
     * Download for the "eafc_entry_cb" entry. Its id type depends on the selected borrow way, not
     * on the entry key.
     */
    private void batchdownCb(){
        // The borrow way must be filled in, or reading its number fails.
        DynamicObject busDtoObj = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
        String busDtoNum = busDtoObj.getString("number");
        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
        // This check runs before the selection and save checks, so a missing business type raises
        // an error even when no row is selected.
        if(businessTypeDto == null){
            throw new KDBizException("没有找到三级分类");
        }
        EntryGrid fileEntity = this.getControl("eafc_entry_cb");

        int[] selectRows = fileEntity.getSelectRows();

        //判断当前表单数据是否保存后才能进行下载
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity == null) {
            getView().showTipNotification("请先保存数据!");
            return;
        }

        if (selectRows.length == 0) {
            getView().showTipNotification("请选择下载的文件!");
            return;
        }
        List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> (DynamicObject) this.getModel().getEntryRowEntity("eafc_entry_cb", item)).collect(Collectors.toList());


        JSONArray fileIds = new JSONArray();
        // For this entry the business type of the selected borrow way decides the task. Number
        // "FP" sends string ids to the invoice task; any other number parses them to Long for the
        // file task.
        if(businessTypeDto.getNumber().equals("FP")){
            selectDyObjs.stream().map(item -> item.getString("eafc_relation_fid_cb")).forEach(fileIds::add);
            String taskId = this.createInvoiceExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }else {
            selectDyObjs.stream().map(item -> Long.parseLong(item.getString("eafc_relation_fid_cb"))).forEach(fileIds::add);
            String taskId = this.createFileExportFileTask(fileIds);
            FileHelper.downloadProgressForm(getView(), taskId, dataEntity.getDataEntityType().getName(), "借阅下载");
        }

    }

    /**
     * The three task builders differ only in the key that carries the ids (PARAM_FILE_IDS,
     * PARAM_INVOICE_IDS, PARAM_VOLUMES_IDS). They share the job number and task class, so the task
     * can only tell the kinds apart by that key.
     */
    private String createFileExportFileTask(JSONArray fileIds) {
        DynamicObject dataEntity = getModel().getDataEntity();

        // The watermark from the call-record setting is passed to the task as JSON.
        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        // The bill must have a creator, since its id is read directly.
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long userId = creator.getLong("id");

        String reasonType = (String) getModel().getValue("eafc_borrow_reason_type");
        DynamicObject billDyObj = getModel().getDataEntity();
        billDyObj.getDataEntityType();
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
        // The remark is the borrow user and the reason joined by one space. For example, "Li" and
        // "audit" give "Li audit"; a reason with no user gives " audit", with a leading space.
        String remark = "";
        if (StringUtil.isNotBlank(borrowUser)) {
            remark += borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark += " " + borrowRemark;
        }
        String taskId = "0";


        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_FILE_IDS", fileIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        dataEntity.getDynamicObjectType().getName();
        // The related user is the bill's creator, while PARAM_OPTUSERID is the user clicking
        // download. The two may differ.
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();

        JobInfo jobInfo = new JobInfo();
        // The job runs as the current user, whose id must parse as a long.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_borrow_apply_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        // Concurrent runs are allowed, so several batch downloads of the same bill can be in
        // progress at once.
        jobInfo.setRunConcurrently(true);
        // The dispatched task id is what the progress form tracks. The initial "0" is always
        // overwritten here.
        taskId = ScheduleServiceHelper.dispatch(jobInfo);


        return taskId;
    }

    //发票
    private String createInvoiceExportFileTask(JSONArray fileIds) {
        DynamicObject dataEntity = getModel().getDataEntity();

        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long userId = creator.getLong("id");

        String reasonType = (String) getModel().getValue("eafc_borrow_reason_type");
        DynamicObject billDyObj = getModel().getDataEntity();
        billDyObj.getDataEntityType();
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
        String remark = "";
        if (StringUtil.isNotBlank(borrowUser)) {
            remark += borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark += " " + borrowRemark;
        }
        String taskId = "0";


        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_INVOICE_IDS", fileIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        dataEntity.getDynamicObjectType().getName();
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_borrow_apply_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);


        return taskId;
    }

    /**
     * Builds the volume download task; volume ids are sent as longs.
     */
    private String createVolumeExportFileTask(JSONArray volumeIds) {
        DynamicObject dataEntity = getModel().getDataEntity();

        WaterMark waterMark = EafcUtil.getWaterMarkInfoFromSetting("eafc_water_call_record");

        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        long userId = creator.getLong("id");

        String reasonType = (String) getModel().getValue("eafc_borrow_reason_type");
        DynamicObject billDyObj = getModel().getDataEntity();
        billDyObj.getDataEntityType();
        String borrowRemark = (String) getModel().getValue("eafc_borrow_reason");
        String borrowUser = (String) this.getModel().getValue("eafc_borrow_user");
        String remark = "";
        if (StringUtil.isNotBlank(borrowUser)) {
            remark += borrowUser;
        }
        if (StringUtil.isNotBlank(borrowRemark)) {
            remark += " " + borrowRemark;
        }
        String taskId = "0";


        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("PARAM_VOLUMES_IDS", volumeIds);
        RequestContext context = RequestContext.get();
        taskParams.put("PARAM_OPTUSERID", context.getUserId());
        dataEntity.getDynamicObjectType().getName();
        taskParams.put("PARAM_RELATION_USERID", userId);
        taskParams.put("PARAM_RELATION_REMARK", remark);
        taskParams.put("PARAM_WATER_JSON", JSON.toJSONString(waterMark));
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(routeAppId);
        jobInfo.setNumber("eafr_borrow_apply_task");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setParams(taskParams);
        jobInfo.setTaskClassname(VoucherRelationTask.class.getName());
        jobInfo.setRunConcurrently(true);
        taskId = ScheduleServiceHelper.dispatch(jobInfo);


        return taskId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("eafc_select_dept".equals(key)) {
            //用户借调过滤机构
            Object borrowUser = this.getModel().getValue("eafc_borrow_user");
            Object borrowPhone = this.getModel().getValue("eafc_borrow_phone");
            if (StringUtil.isNotEmpty(borrowUser)) {

                // The user is matched on both name and phone. If several users match, only the
                // first one's organisations are offered.
                DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id", new QFilter("name", "=", borrowUser).and("phone", "=", borrowPhone).toArray());
                if (userObjects.length > 0) {
                    DynamicObject userObject = userObjects[0];
                    List<Long> orgIds = UserServiceHelper.getOrgsUserJoin(userObject.getLong("id"));

                    evt.getCustomQFilters().add(new QFilter("id", "in", orgIds));
                } else {
                    // With no matching user, the picker is limited to id 0 instead of being left
                    // unfiltered.
                    evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
                }

            } else {
                // With no borrow user entered, the organisation picker is limited the same way.
                evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
            }

        } else if ("eafc_borrow_way_type".equals(key)) {
            //去除库房其他的业务分类
            QFilter qFilter = new QFilter("number", "not in",OTHER_LIST);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    /**
     * No extra listener keys; a new empty list is returned on each call.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }
}
