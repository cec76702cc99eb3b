package kd.eafc.common.service;

import java.util.List;

/**
 * Watermark call records: the watermarked copies made for borrowed downloads.
 */
public interface WaterCallRecordService {

    /**
     * Deletes the watermarked files from the attachment file service and returns the paths
     * deleted. Blank and repeated paths are skipped.
     */
    List<String> deleteWaterMarkFiles(List<String> fileUrls);
}
