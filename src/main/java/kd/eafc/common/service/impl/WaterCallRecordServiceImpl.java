package kd.eafc.common.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.service.WaterCallRecordService;
import kd.eafc.common.util.StringUtil;

/**
 * Removes the watermarked copies of deleted call records.
 */
public class WaterCallRecordServiceImpl implements WaterCallRecordService {

    private static Log logger = LogFactory.getLog(WaterCallRecordServiceImpl.class);

    /**
     * A file that cannot be deleted is logged and left out of the result, so one bad path does
     * not break the delete operation.
     */
    @Override
    public List<String> deleteWaterMarkFiles(List<String> fileUrls) {
        List<String> deleted = new ArrayList<>();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (String url : new LinkedHashSet<>(fileUrls)) {
            if (StringUtil.isBlank(url)) {
                continue;
            }
            try {
                fileService.delete(url);
                deleted.add(url);
            } catch (Exception e) {
                logger.warn("水印文件删除失败:" + url + "," + e.getMessage());
            }
        }
        return deleted;
    }
}
