/*
 * Routes an XBRL source to one of three handlings by its XbrlEnum. The two receiver types take a
 * DynamicObject whose entry files are fetched and converted to JSON. Invoice types take a
 * ResultSet row, build a model entity through AnalysisInvHelper and queue its DynamicObject. Only
 * the invoice path adds to the list that is saved at the end; the receiver paths read or change
 * the passed object in place.
 */
package kd.eafc.aruse.service.impl;

import api.VoucherFileUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.model.invoicerel.BaseInvEntity;
import kd.eafc.aruse.service.VoucherAnalysisService;
import kd.eafc.aruse.servicehelper.AnalysisInvHelper;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang.StringUtils;

public class VoucherAnalysisServiceImpl implements VoucherAnalysisService {
    private static Log logger = LogFactory.getLog(VoucherAnalysisServiceImpl.class);

    /**
     * xbrlObj must match the type: a DynamicObject for BKER_RECEIVER and BKRS_RECEIVER, and a
     * ResultSet for invoice types. A null xbrlEnuz matches no branch, so only the final save runs.
     */
    @Override
    public void analysisXml(Object xbrlObj,XbrlEnum xbrlEnuz) throws SQLException, NoSuchFieldException, IllegalAccessException {
        List<DynamicObject> analyDyObjs = new ArrayList<>();
        if(xbrlEnuz == XbrlEnum.BKER_RECEIVER){
           DynamicObject xbrlDyObj = (DynamicObject)xbrlObj;
            DynamicObjectCollection entryFiles = xbrlDyObj.getDynamicObjectCollection("eafc_entryfile");
            // Each type "2" entry file is handled on its own, so a failure is logged and the next
            // file is still tried. With several readable files, the credit code of the last one
            // wins.
            entryFiles.stream()
                    .filter(entry->"2".equals(entry.getString("eafc_filetype")))
                    .forEach(item->{
                        try {
                            String content = FileHelper.getUrlContent(item.getString("eafc_fileurl"));
                            //XML转json
                            JSONObject jsonObject = VoucherFileUtil.xbrl2Json(content, xbrlEnuz.getConfigId());
                            String creditCode = jsonObject.getString("UnifiedSocialCreditCodeOfAccountingEntity");
                            //设置信用代码
                            xbrlDyObj.set("eafc_creditcode", creditCode);
                        }catch (Exception e){
                            logger.warn(EafcUtil.collectExceptionStackMsg(e));
                        }
                    });
        } else if(xbrlEnuz == XbrlEnum.BKRS_RECEIVER){
            DynamicObject xbrlDyObj = (DynamicObject)xbrlObj;
            DynamicObjectCollection entryFiles = xbrlDyObj.getDynamicObjectCollection("eafc_entryfile");
            entryFiles.stream()
                    .filter(entry->"2".equals(entry.getString("eafc_filetype")))
                    .forEach(item->{
                        try {
                            String content = FileHelper.getUrlContent(item.getString("eafc_fileurl"));
                            //XML转json
                            JSONObject jsonObject = VoucherFileUtil.xbrl2Json(content, xbrlEnuz.getConfigId());

                            System.out.println(jsonObject);
                        }catch (Exception e){
                            logger.warn(EafcUtil.collectExceptionStackMsg(e));
                        }
                    });

        }else if(xbrlEnuz != null && xbrlEnuz.getModelClazz() != null){
            // Invoices only: a type without a model class (or without an XbrlEnum) is skipped.
            AnalysisInvHelper helper = new AnalysisInvHelper(xbrlEnuz);
            // The caller must have positioned the cursor on a row, since both URL columns are read
            // from it.
            ResultSet xbrlRs = (ResultSet)xbrlObj;
            //检索invRel inv_receiver
            String invFkEafcOpenXbrl = xbrlRs.getString("inv_fk_eafc_open_xbrl");
            String invFkEafcReceiveXbrl = xbrlRs.getString("inv_fk_eafc_receive_xbrl");
            // The open XBRL URL wins, and the receive URL is used only when the open one is blank:
            // an open value of "" and a receive value of "u" gives "u".
            String xbrlUrl = StringUtils.isBlank(invFkEafcOpenXbrl)?invFkEafcReceiveXbrl:invFkEafcOpenXbrl;
            try {
                String content = FileHelper.getUrlContent(xbrlUrl);
                //XML转json
                if(xbrlEnuz == XbrlEnum.INV_ORD_RECEIVER){
                    JSONObject analyResult  = VoucherFileUtil.xbrl2Json(content,xbrlEnuz.getConfigId());
                    //解析json结果
                    helper.parseJsonEntity(analyResult);
                }
                //其余则不需要处理文档

                BaseInvEntity alsEntity = helper.getAlsEntity();
                String formId = helper.getFormId();

                // Queued for the single save at the end; if a caught file error skips this line,
                // the save below runs with an empty list.
                DynamicObject alsDyObj = alsEntity.getDynamicObject();
                analyDyObjs.add(alsDyObj);

            } catch (EafcFileException e) {
                // An invoice without an XBRL url has nothing to parse and is skipped; a file that
                // cannot be read fails the caller.
                e.printStackTrace();
                if (StringUtils.isNotBlank(xbrlUrl)) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // Saves everything queued in one call; for the receiver paths, a null type and a skipped
        // invoice, the array is empty.
        SaveServiceHelper.save(analyDyObjs.toArray(new DynamicObject[0]));
    }

    private void ordReceiverAnalysis(JSONObject analyResult) {

    }

}
