package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes backup logs ({@code eafc_volume_back_log}) of volumes under a batch number: a snapshot
 * of each volume and of the files it holds at that moment, which the volume tree's history view
 * shows for the batch.
 */
public class VolumeBackLogHelper {

    private final String batchNum;

    /**
     * @param batchNum batch number of the logs, e.g. the borrow number
     */
    public VolumeBackLogHelper(String batchNum) {
        this.batchNum = batchNum;
    }

    /**
     * Saves one log per volume with a row per file of the volume ({@code eafc_base_bill} whose
     * {@code eafc_volume} is that volume); unknown ids are skipped.
     */
    public void backVolume(List<Long> volumeIds) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_archivenum,eafc_volume_name",
                new QFilter[]{new QFilter("id", "in", volumeIds)});
        DynamicObject[] files = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_archivenum,eafc_file_sign,eafc_volume",
                new QFilter[]{new QFilter("eafc_volume.id", "in", volumeIds)});
        List<DynamicObject> logs = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject volume : volumes) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eafc_volume_back_log");
            log.set("eafc_batchnum", batchNum);
            log.set("eafc_volume", volume);
            log.set("eafc_archivenum", volume.getString("eafc_archivenum"));
            log.set("eafc_volume_name", volume.getString("eafc_volume_name"));
            log.set("createtime", now);
            DynamicObjectCollection rows = log.getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject file : files) {
                if (file.getLong("eafc_volume.id") == volume.getLong("id")) {
                    DynamicObject row = rows.addNew();
                    row.set("eafc_file", file);
                    row.set("eafc_file_archivenum", file.getString("eafc_archivenum"));
                    row.set("eafc_file_sign", file.getString("eafc_file_sign"));
                }
            }
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
