/*
 * Runs one archive-borrowing download as a scheduled task: it reads borrower details and file,
 * volume or voucher ids from the task parameters, then saves a download log record marked as in
 * progress. It asks VoucherRelationService to build a zip for one id kind, then rewrites that
 * record and the export progress with the zip path or an error. Parameters are read and the record
 * is created in the try block; the finally block then reloads the record through downMagId and
 * branches on downloadAtom. One export progress, built lazily and keyed by taskId, receives both
 * packaging updates and the final result.
 */
package kd.eafc.aruse.task;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.service.VoucherRelationService;
import kd.eafc.common.service.impl.VoucherRelationServiceImpl;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 	档案借阅，任务
 *
 */
public class VoucherRelationTask extends AbstractTask {
    
	/**
	 * Stays null until getExportProgress first runs; every later call in the task reuses this
	 * instance.
	 */
	private ExportProgress exportProgress;

	/**
     *  Logger
     */
    private static Log logger = LogFactory.getLog(VoucherRelationTask.class);
    
    /**
     *  参数常量，操作用户id
     */
    public static final String	PARAM_OPTUSERID = "PARAM_OPTUSERID";
    
    /**
     *  参数常量，借阅用户id
     */
    public static final String	PARAM_RELATION_USERID = "PARAM_RELATION_USERID";
    
    /**
     *  参数常量，借阅备注
     */
    public static final String	PARAM_RELATION_REMARK = "PARAM_RELATION_REMARK";
    
    /**
     *  参数常量，水印数据
     */
    public static final String	PARAM_WATER_JSON = "PARAM_WATER_JSON";
    
    /**
     *  参数常量，文件ids
     */
    public static final String	PARAM_FILE_IDS = "PARAM_FILE_IDS";
    
    /**
     *  参数常量，卷ids
     */
    public static final String	PARAM_VOLUMES_IDS = "PARAM_VOLUMES_IDS";
    
    /**
     *  参数常量，凭证ids
     */
    public static final String	PARAM_INVOICE_IDS = "PARAM_INVOICE_IDS";
    
    /**
     *  参数常量，来源表单
     */
    public static final String	PARAM_FORMID = "PARAM_FORMID";
    
    /**
     * 下载日志单据
     */
    private static final String DOWNLOAD_MAG = "eafc_download_mag";
    
    /**
     * 文件生成是否成功
     */
    private AtomicBoolean downloadAtom;
    

	/**
	 * 操作用户
	 */
	private DynamicObject userOptDyObj;
	
	/**
	 * 借阅备注
	 */
	private String relationRemark;
				
	/**
	 * 下载日志 id
	 */
	private Long downMagId;

    /**
     * Errors are never rethrown here; each failure ends in the download record and the export
     * progress instead.
     */
    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> params)
            throws KDException {
        
    	String tmpFileZip = null;

    	String errMsg = null;
        
        try {

			// Reset to true at the start of every run; only the two catch blocks set it to false,
			// and the finally block reads it.
			downloadAtom = new AtomicBoolean(true);

	        // Each cast needs the matching runtime type (String, Long, JSONArray); a mismatch
	        // throws ClassCastException and ends in the generic catch with the fixed error text.
	        String userOptId = (String)params.get(PARAM_OPTUSERID);
	        String formId = (String)params.get(PARAM_FORMID);
			Long relationUserid = (Long)params.get(PARAM_RELATION_USERID);
			relationRemark = (String)params.get(PARAM_RELATION_REMARK);
			String waterMarkJson = (String)params.get(PARAM_WATER_JSON); 
			JSONArray fileIds = (JSONArray)params.get(PARAM_FILE_IDS); 
			JSONArray volumeIds = (JSONArray)params.get(PARAM_VOLUMES_IDS); 
			JSONArray invoiceIds = (JSONArray)params.get(PARAM_INVOICE_IDS);
			
			List<Long> fileLongIds = null;
			
			List<Long> volumeLongIds = null;
			
			List<String> invoiceStringIds = null;
			
			// An empty file array is treated as absent, but the volume and invoice checks below
			// test only for null, so an empty array there still yields a list.
			if (fileIds != null && !fileIds.isEmpty()) { // 1. 执行 按文件 下载
				fileLongIds = CollectionUtil.convertObjectArrayToObjectList(fileIds);
			}
			
			if (volumeIds != null) { // 2. 执行 按卷 下载
				volumeLongIds = CollectionUtil.convertObjectArrayToObjectList(volumeIds);
			}
			
			if (invoiceIds != null) { // 3. 按凭证 下载
				invoiceStringIds = invoiceIds.stream().map(item -> (String)item).collect(Collectors.toList());
			}

			if (StringUtils.isNotEmpty(userOptId)) {
			    // A non-numeric id throws NumberFormatException, which the generic catch handles.
			    Long userOptIdLong = Long.parseLong(userOptId);
			    DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", 
			            "id,name,number", new QFilter("id", "=", userOptIdLong).toArray());
			    // If no user matches, userOptDyObj keeps its previous value and the log line
			    // prints -1 when that is null.
			    if (tmpObjs != null && tmpObjs.length > 0) {
			        userOptDyObj = tmpObjs[0];
			    }
			}
			
        
			logger.info("进入档案借阅下载, ," + "用户pk:" + (userOptDyObj == null ? "-1" : userOptDyObj.getPkValue()));
			
		    /*　新建下载单据　*/
			DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG); 
			// The task id becomes the bill number, so the record and the export progress share one
			// key.
			magDyObj.set("billno", this.taskId);
			// With three file ids the name becomes "借阅下载_按件下载_文件数:3"; invoice-only runs leave the
			// name unset.
			if (fileLongIds != null && !fileLongIds.isEmpty()) { 
				magDyObj.set("eafc_name", "借阅下载_按件下载_文件数:" + fileLongIds.size());
			} else if (volumeLongIds != null && !volumeLongIds.isEmpty()) {
				magDyObj.set("eafc_name", "借阅下载_按卷下载_文件数:" + volumeLongIds.size());
			}
			
			magDyObj.set("createtime", new Date());
			magDyObj.set("modifytime", new Date());
			magDyObj.set("eafc_opt_user", userOptDyObj);
			// The initial progress and status code "1" are replaced in the finally block by "100%"
			// and "2" or "3".
			magDyObj.set("eafc_taskprocess", "0%");
		    magDyObj.set("eafc_taskstatus", "1");
		    magDyObj.set("eafc_work_type", "2");
		    magDyObj.set("eafc_operation_time", 1);
		    magDyObj.set("eafc_des_status", "文件生成中");
		    SaveServiceHelper.save(new DynamicObject[] { magDyObj });
		    
		    // The id is read after saving so the finally block can reload this same record.
		    this.downMagId = magDyObj.getLong("id");
		    
			VoucherRelationService service = new VoucherRelationServiceImpl();
	        
	        // Only one id kind is packaged: non-empty file ids come first, then any non-null
	        // volume list (even an empty one), then invoice ids.
	        if (fileLongIds != null && !fileLongIds.isEmpty()) { 
	    		tmpFileZip = service.packageFileToZipByFileId(relationUserid, relationRemark,
	    												  waterMarkJson, fileLongIds, getExportProgress());
	    	} else if (volumeLongIds != null) {
	    		tmpFileZip = service.packageVolumeToZipByVolumeId(relationUserid, relationRemark,
	    												  waterMarkJson, volumeLongIds, getExportProgress());
	    	} else if (invoiceStringIds != null) {
	    		tmpFileZip = service.packageInvoiceToZipByFileId(relationUserid, relationRemark,
	    												  waterMarkJson, invoiceStringIds, getExportProgress());
	    	} else {
	    		// With no ids, downloadAtom stays true, so the record is marked generated without
	    		// a download path.
	    		tmpFileZip = null;
	    	}
        } catch (EafcFileException e) {

        	downloadAtom.set(false);
        	
        	// This exception's message becomes the stored error text and is not logged.
        	errMsg = e.getMessage();
        	
        } catch (Exception e) {
        	
        	downloadAtom.set(false);
        	
        	logger.warn(e);
        	
        	// Other exceptions are logged and replaced by this fixed message in the record.
        	errMsg = "其他错误,情况错误日志";
        	
        } finally {

		    try {
	        	// The inner catch logs and fails the progress, so a failure while updating the
	        	// download record (or a run that never stored one) cannot escape the finally block.
	        	// Codes match creation: "2" means generated, "3" means failed.
	        	DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(this.downMagId, DOWNLOAD_MAG);
		    	downloadMag.set("eafc_taskprocess", "100%");
		    	downloadMag.set("modifytime", new Date());
				if (downloadAtom.get()) {
					downloadMag.set("eafc_downloadurl", tmpFileZip);
	    			downloadMag.set("eafc_taskstatus", "2");
	    			downloadMag.set("eafc_des_status", "文件已生成");
	    			// The path is appended as is, so "a/b.zip" gives
	    			// "attachment/download.do?path=a/b.zip".
	    			String url = "attachment/download.do?path=" + tmpFileZip;
					getExportProgress().feedbackFileUrl(url);
					// The file url is sent before completion so that the finished progress already
					// carries it.
					getExportProgress().complete();
				} else {
					downloadMag.set("eafc_errmsg", errMsg);
	    			downloadMag.set("eafc_taskstatus", "3");
	    			downloadMag.set("eafc_des_status", "文件生成失败");
					getExportProgress().fail("文件生成失败");
				}
			    SaveServiceHelper.save(new DynamicObject[] { downloadMag });
		    } catch (Exception e) {
		    	// The full stack trace is collected and logged at info level.
		    	String eMsg = EafcUtil.collectExceptionStackMsg(e);
		    	logger.info(eMsg);
		    	getExportProgress().fail("文件生成失败");
		    }
		    
        }
    }

	/**
	 * Creates the progress on first use with this task's id; later calls return the same object.
	 */
	public ExportProgress getExportProgress() {
		if (this.exportProgress == null) {
			this.exportProgress = new ExportProgressImpl(this.taskId);
		}
		return exportProgress;
	}
	
	/**
	 * Delegates to the parent without adding behaviour.
	 */
	@Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

}
