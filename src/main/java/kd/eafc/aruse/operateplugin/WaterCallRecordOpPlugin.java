/*
 * Operation plugin for watermark file records. Before the operation it lets EafcUtil.addFields add
 * the fields to load. After the transaction of a delete operation ends, it gathers the
 * eafc_tar_fileurl of every entry row across all deleted bills. It passes them in one list to
 * WaterCallRecordService.deleteWaterMarkFiles.
 */
package kd.eafc.aruse.operateplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.service.WaterCallRecordService;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.EafcUtil;

/**
 * 水印文件存储信息
 */
public class WaterCallRecordOpPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(WaterCallRecordOpPlugin.class);
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    public WaterCallRecordOpPlugin() {
    }

    /**
     * The delete branch below reads eafc_entryentity and its eafc_tar_fileurl, so these properties
     * have to be among those loaded for that branch to see them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 获取单据实体
        MainEntityType billEntityType = this.billEntityType;
        // 加载指定的附加属性
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }


    /**
     * Called for every operation this plugin is bound to; only the "delete" key triggers file
     * removal, and it happens after the transaction has ended.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // 如果是删除，则需要同时删除水印文件
        if ("delete".equals(optKey)) {
            // Each deleted bill maps to the list of its rows' file URLs, and flatMap merges them
            // into one list in bill and row order with duplicates kept. For example, two bills
            // with 2 and 0 rows give a list of 2 URLs.
            List<String> deleteFileUrls = Arrays.stream(dataEntities).map(dataEntity -> {
                List<String> list = new ArrayList<>();
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("eafc_entryentity");
                // A bill with no entry rows contributes an empty list.
                if (entryentity.size() == 0) {
                    return list;
                }
                return entryentity.stream().map(item -> item.getString("eafc_tar_fileurl")).collect(Collectors.toList());
            }).flatMap(Collection::stream).collect(Collectors.toList());

            // A new service instance is created for each delete, and all collected URLs go to it
            // in a single call, even when the list is empty.
            WaterCallRecordService service = new WaterCallRecordServiceImpl();
            List<String> deleteRetList = service.deleteWaterMarkFiles(deleteFileUrls);
            deleteRetList.size();
        }

    }
}
