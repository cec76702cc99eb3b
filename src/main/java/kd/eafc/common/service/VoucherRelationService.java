package kd.eafc.common.service;

import java.util.List;

import kd.bos.mvc.export.ExportProgress;

/**
 * Packs borrowed archives into one watermarked zip in the attachment file service.
 * Each method returns the file-service path of the uploaded zip and throws
 * {@link kd.eafc.common.exception.EafcFileException} with a message for the user when nothing
 * can be packed.
 */
public interface VoucherRelationService {

    /**
     * Files of the archive files (eafc_base_bill ids).
     */
    String packageFileToZipByFileId(Long relationUserId, String relationRemark, String waterMarkJson,
                                    List<Long> fileIds, ExportProgress progress) throws Exception;

    /**
     * Files of the archives filed in the volumes (eafc_volume ids).
     */
    String packageVolumeToZipByVolumeId(Long relationUserId, String relationRemark, String waterMarkJson,
                                        List<Long> volumeIds, ExportProgress progress) throws Exception;

    /**
     * Invoice files; each id is an invoice id or an invoice serial number.
     */
    String packageInvoiceToZipByFileId(Long relationUserId, String relationRemark, String waterMarkJson,
                                       List<String> invoiceIds, ExportProgress progress) throws Exception;
}
