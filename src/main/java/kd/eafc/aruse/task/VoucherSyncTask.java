/*
 * Scheduled task that takes record ids from its parameters and, for each record, rebuilds monthly
 * counts in eafc_voucher_pilot records from the base bills listed in the record's file rows.
 * execute loads the allowed invoice types into invoiceTypeMap before any record is handled,
 * because calPilotNumbersNoRel reads that map. autoSyncBill groups the bills by book type,
 * organization and month, and calls calPilotNumbersNoRel once per group. That call runs queryHd
 * and queryDzd for bank receipts and statements and then an SQL query for invoices. All of them
 * add to one shared list of PilotFilesInfo buckets, which getPilotFilesInfo finds or creates by
 * organization, book type, business and month, and autoSyncBill then folds those buckets into
 * pilot records and saves them.
 */
package kd.eafc.aruse.task;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.common.enuz.XbrlEnum;
import kd.eafc.aruse.service.VoucherAnalysisService;
import kd.eafc.aruse.service.impl.VoucherAnalysisServiceImpl;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 电子发票、凭证同步
 */
public class VoucherSyncTask extends AbstractTask {
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Read from the current RequestContext when the task object is built, so every path below that
     * uses the tenant is fixed for this instance.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";
    /**
     * Local folder made of the user home, the tenant code and fixed folder names, joined with the
     * platform separator.
     */
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator
            + BIZ_APPNUMBER + File.separator + "VOUCHER_DOWNLOAD";
    /**
     * File-server folder for the tenant, written with forward slashes whatever the platform.
     */
    private final String fileserver_save_path = "/EAFC/FR/" + tenant_code + "/VOUCHER_DOWNLOAD/";
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";

    private static Log logger = LogFactory.getLog(VoucherSyncTask.class);

    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String BUSICESSBILL = "业务单据";
    private static final String BILLINVOICE = "单据发票";
    private static final String BANK = "银行回单";
    private static final String VOUCHERINVOICE = "凭证发票";
    private static final String ROOT_NODE = "根节点";
    private static final String ROOTID = "1";
    public static final String PARAM_RSIDS = "PARAM_RSIDS";
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";

    public static final String DOWNLOAD_MAG_ID = "eafc_download_mag";
    public static final String FILE_URL = "FILE_URL";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String ENTRY_FILE = "eafc_entryfile";
    public static final String OUTPUT_TYPE = "电子凭证试点导出";

    private static final String DOWNLOAD_MAG = "eafc_download_mag";

    private String downMagId;
    private AtomicBoolean downloadAtom;
    private DynamicObject userOptDyObj;
    /**
     * Invoice type id to type number, filled at the start of execute. Its keys limit the invoice
     * query to these types, and its values choose the XbrlEnum for each invoice row.
     */
    private Map<Long, String> invoiceTypeMap;
    /**
     * One analysis service instance handles every receipt, statement and invoice row in this run.
     */
    private final VoucherAnalysisService analysisService = new VoucherAnalysisServiceImpl();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 任务执行的入口，按传入的记录逐条同步
        String errMsg = null;
        String tmpFileZip = null;
        try {

            // 只查询电子发票
            List<String> fpTypeNumber = Arrays.asList("1", "2", "25", "9", "10");
            DynamicObjectCollection invoiceTypeQuery = QueryServiceHelper.query("bd_invoicetype", "id,number", new QFilter[]{new QFilter("number", "in", fpTypeNumber)});
            // Collectors.toMap throws IllegalStateException if the query returns the same id
            // twice.
            invoiceTypeMap = invoiceTypeQuery.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getString("number")));
            // A missing PARAM_RSIDS leaves rsids null. The loop then throws, and the exception is
            // caught below and fails the task, so no record is synced.
            Object[] rsids = (Object[]) map.get(PARAM_RSIDS);
            // The operator id is optional. When it is empty or matches no user, userOptDyObj keeps
            // its earlier value.
            String userOptId = (String) map.get(PARAM_OPTUSERID);
            if (StringUtils.isNotEmpty(userOptId)) {
                // A non-numeric id throws NumberFormatException, which the catch below turns into
                // a failed task.
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number", new QFilter("id", "=", userOptIdLong).toArray());
                if (tmpObjs != null && tmpObjs.length > 0) {
                    userOptDyObj = tmpObjs[0];
                }
            }
            Date operatedate = new Date();

            // Records are synced one after another, and each record saves its own pilot rows. If a
            // later record fails, the records before it stay saved and the rest are skipped.
            for (Object rsid : rsids) {
                autoSyncBill(rsid);
            }
            String src = PrintServiceHelper.createPdfUrl(null, "eafc_record_save", "eafc_record_save_prt", 1703713180452142080L);
            String src1 = PrintServiceHelper.createPdfUrl(null, "eafc_record_save", "eafc_record_save_prt", 1702250307259480064L);
            System.out.println("src :" + src + " _ src1:" + src1);
        } catch (Exception e) {
            // The full stack goes to the log. The rethrown KDException keeps the cause, so the
            // scheduler sees the task as failed.
            logger.warn(EafcUtil.collectExceptionStackMsg(e));
            errMsg = "其他错误,情况错误日志";
            throw new KDException(errMsg, e);
        }
    }


    /*
     * 按记录汇总业务单据的试点统计并保存
     */
    private void autoSyncBill(Object rsid) {
        // The DB route key, the base bill table alias and the alias of its eafc_entryfile entry
        // table come from metadata, because the raw SQL in calPilotNumbersNoRel needs real table
        // names. The cast requires eafc_entryfile to be an entry property.
        DynamicObjectType dt = EafcBaseBillConstant.DT;
        String dbKey = dt.getDBRouteKey();
        String baseBillTable = dt.getAlias();
        DynamicProperty property = dt.getProperty("eafc_entryfile");
        String entryFileTable = ((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias();

        // A record that cannot be loaded, or that has no file rows, returns early and saves no
        // pilot rows.
        DynamicObject recordDyObj = BusinessDataServiceHelper.loadSingle(rsid, "eafc_record_save");
        if (recordDyObj == null) {
            return;
        }
        DynamicObjectCollection eafcFileDyCol = recordDyObj.getDynamicObjectCollection("eafc_file");
        if (eafcFileDyCol.size() == 0) {
            return;
        }
        DynamicObject org = recordDyObj.getDynamicObject("eafc_org");
        Object org1 = org.getPkValue();


        // Each file row's eafc_file_pkid is used as an eafc_base_bill id.
        List<Long> fileIdList = eafcFileDyCol.stream().map(item -> item.getLong("eafc_file_pkid")).collect(Collectors.toList());

        DynamicObjectCollection baseBillQuery = QueryServiceHelper.query("eafc_base_bill", "id,eafc_batchnum,eafc_business.number,eafc_book_type.id,eafc_business.id,eafc_period,org.id,eafc_book_relationid,eafc_entryfile.eafc_filetype,eafc_entryfile.id",
                new QFilter("id", "in", fileIdList).toArray());

        List<PilotFilesInfo> pilotFilesInfos = new ArrayList<>();
        // 初始化列表
        baseBillQuery.forEach(dyObj -> {
            long id = dyObj.getLong("id");
            long bookTypeId = dyObj.getLong("eafc_book_type.id");
            long orgId = dyObj.getLong("org.id");
            Date period = dyObj.getDate("eafc_period");
            long businessId = dyObj.getLong("eafc_business.id");
            String entryFileType = dyObj.getString("eafc_entryfile.eafc_filetype");
            String periodStr = DateUtils.formatDate(period, "yyyy-MM");

            PilotFilesInfo pilotFilesInfo = getPilotFilesInfo(pilotFilesInfos, orgId, bookTypeId, businessId, periodStr);
        });

        // Group key is book type, organization and month. For example, book type 7 and org 3 give
        // "7,3,<yyyy-MM>", so all bills of one book, org and month share one pass of counting.
        Map<String, List<DynamicObject>> groupBaseBill = baseBillQuery.stream().collect(Collectors.groupingBy(dyObj -> {
            long bookTypeId = dyObj.getLong("eafc_book_type.id");
            long orgId = dyObj.getLong("org.id");
            Date period = dyObj.getDate("eafc_period");
            String periodStr = DateUtils.formatDate(period, "yyyy-MM");

            return bookTypeId + "," + orgId + "," + periodStr;
        }));

        Set<String> groupSet = groupBaseBill.keySet();
        // Counting runs once per group and covers the whole month for that organization and book
        // type, not only the bills named in the record. The business id passed in is taken from
        // the group's first bill.
        for (String groupKey : groupSet) {
            List<DynamicObject> baseBills = groupBaseBill.get(groupKey);
            DynamicObject simpleBaseBill = baseBills.get(0);
            long bookTypeId = simpleBaseBill.getLong("eafc_book_type.id");
            long orgId = simpleBaseBill.getLong("org.id");
            Date period = simpleBaseBill.getDate("eafc_period");
            long businessId = simpleBaseBill.getLong("eafc_business.id");
            String periodStr = DateUtils.formatDate(period, "yyyy-MM");

            calPilotNumbersNoRel(dbKey, baseBillTable, entryFileTable, businessId, bookTypeId, orgId, period, pilotFilesInfos);
        }

        // Keyed by organization, book type and month. The order differs from the group key above,
        // and this map only has to agree with itself.
        Map<String, DynamicObject> pilotDyObjs = new HashMap<>();

        // eafc_voucher_pilot is looked up by organization, book type and month. Every
        // PilotFilesInfo with those three values resolves to the same record, which sums their
        // counts.
        for (PilotFilesInfo pilotFilesInfo : pilotFilesInfos) {

            String periodStr = pilotFilesInfo.getPeriod();
            Long orgId = pilotFilesInfo.getOrgId();
            Long bookTypeId = pilotFilesInfo.getBookTypeId();
            // The yyyy-MM text is parsed back into a date so the month's start and end bounds can
            // be found for the lookup.
            Date period = DateUtils.parseDateTime(periodStr, "yyyy-MM");
            Date[] periods = EafcUtil.getStartAndEndDateByMonth(period);

            QFilter qFilters = new QFilter("org", "=", orgId).and("eafc_book_type", "=", bookTypeId)
                    .and("eafc_period", ">=", periods[0])
                    .and("eafc_period", "<=", periods[1]);

            String pilotKey = orgId + "," + bookTypeId + "," + periodStr;
            DynamicObject dyObj = pilotDyObjs.get(pilotKey);
            boolean summed = dyObj != null;
            if (!summed) {
                // Only the first bucket for a key loads from the cache. Later buckets with that
                // key reuse the object already in the map.
                dyObj = BusinessDataServiceHelper.loadSingleFromCache("eafc_voucher_pilot", qFilters.toArray());
            }
            // Defaults are set only on a new record. An existing record keeps its status, while
            // its counts are recounted and its last-data time overwritten on every run.
            if (dyObj == null) {
                dyObj = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_pilot");
                // 初始化相关字段属性 组织、期间、账簿
                dyObj.set("billstatus", "A");
                dyObj.set("eafc_status", "2");
                dyObj.set("eafc_period", period);
                dyObj.set("org", orgId);
                dyObj.set("eafc_book_type", bookTypeId);
            }
            // A record reused in this run adds to the counts set so far, while a loaded or new
            // record starts from zero, so its stored value is replaced. For example, buckets of 3
            // and 2 for one key give eafc_number 5.
            dyObj.set("eafc_number", (summed ? dyObj.getInt("eafc_number") : 0) + pilotFilesInfo.getCount());
            dyObj.set("eafc_attachmentnum", (summed ? dyObj.getInt("eafc_attachmentnum") : 0) + pilotFilesInfo.getAttmentcount());
            dyObj.set("eafc_data_lasttime", new Date());

            pilotDyObjs.put(pilotKey, dyObj);
        }
        // All pilot records of this record id are saved in one call, and nothing is saved when
        // there were no buckets.
        if (pilotDyObjs.size() > 0) {
            SaveServiceHelper.save(pilotDyObjs.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 计算无关联关系的试点统计，需要分别计算电子发票和电子影像
     */
    private void calPilotNumbersNoRel(String dbKey, String baseBillTable, String entryFileTable, Long businessId, Long bookTypeId, Long orgId, Date period,
                                      List<PilotFilesInfo> pilotFilesInfos) {

        StringBuffer querySql = new StringBuffer();
        StringBuffer bsbSql = new StringBuffer();

        // The same month bounds filter the receipt and statement loads and bind the SQL
        // placeholders below.
        Date[] periods = EafcUtil.getStartAndEndDateByMonth(period);

        // Receipts and statements are counted first, into the same bucket list the invoice rows
        // use.
        queryHd(pilotFilesInfos, orgId, bookTypeId, periods);
        queryDzd(pilotFilesInfos, orgId, bookTypeId, periods);

        bsbSql.append("select ")
                .append(EafcUtil.convertSqlField(
                        "bsb.fid",
                        "bsb.forgid",
                        "bsb.fk_eafc_book_type",
                        "bsb.fk_eafc_business",
                        "bsb.fk_eafc_period",
                        "bsbe.FEntryId",
                        "bsbe.fk_eafc_filetype"
                ))
                .append(" from ")
                .append(baseBillTable)
                .append(" bsb")
                .append("\n");

        bsbSql.append(" left join tk_eafc_business_type bus on bus.fid = bsb.fk_eafc_business ");

        StringBuffer bsbFilter = new StringBuffer();
        bsbFilter.append(" where bsb.forgid = ")
                .append(orgId)
                .append(" and bsb.fk_eafc_book_type = ")
                .append(bookTypeId)
                .append(" and bsb.fk_eafc_period between ? and ?")
        ;

        bsbFilter.append(" and bsb.fid is not null and bsb.fk_eafc_data_stauts = '5' and bus.fk_eafc_fcategory_code in ('HD','DZD')");

        querySql.append(bsbSql)
                .append(" left join ").append(entryFileTable).append(" bsbe on bsb.fid = bsbe.fid ")
                .append(bsbFilter);

        // Clearing the buffer means the SQL run below starts with the invoice query built next.
        querySql.setLength(0);

        StringBuffer bsvFilter = new StringBuffer();
        // Organization and book type are written into the text as numbers, and only the period
        // uses placeholders. Each half of the union carries its own pair of them.
        bsvFilter.append(" where bsb.forgid = ")
                .append(orgId)
                .append(" and bsb.fk_eafc_book_type = ")
                .append(bookTypeId)
                .append(" and bsb.fk_eafc_period between ? and ?");
        // Rows whose bill has no linked invoice are dropped.
        bsvFilter.append(" and inv.fid is not null ");
        // The type filter is added only when invoice types were found. With none, invoices of
        // every type pass.
        if (invoiceTypeMap.size() > 0) {
            String invoiceTypeStr = EafcUtil.convertSetToStringNoDex(invoiceTypeMap.keySet());
            bsvFilter.append(" and inv.finvoice_type in (")
                    .append(invoiceTypeStr)
                    .append(")");
        }

        StringBuffer bsvSql = new StringBuffer();
        // The row reader uses names such as inv_fid and bsb_forgid, so the aliases this helper
        // makes must match them. The SELECT is shared by both halves of the union.
        bsvSql.append("select ").append(EafcUtil.convertSqlField(
                        "bsb.fid",
                        "bsb.fid",
                        "bsb.forgid",
                        "bsb.fk_eafc_book_type",
                        "bsb.fk_eafc_business",
                        "bsb.fk_eafc_period",
                        "inv.fid",
                        "inv.finvoice_type",
                        "inv.fk_eafc_open_xbrl",
                        "inv.fk_eafc_receive_xbrl"
                ))
                .append("  from ").append(baseBillTable).append(" bsb")
                .append("\n");

        // First half: base bill, then its voucher-bill link, then the bill-invoice link on the
        // same bill id, then the invoice.
        querySql.append(bsvSql)
                .append("left join ").append(" tk_eafc_voucher_bill ").append(" vb on bsb.fid = vb.fk_eafc_bill_id")
                .append("\n");
        querySql.append(" left join ").append(" tk_eafc_bill_invoice ").append(" bi on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id")
                .append("\n");
        querySql.append(" left join ").append(" t_eafc_invoice ").append(" inv on bi.fk_eafc_invoice_id = inv.fid").append(bsvFilter)
                .append("\n");

        // union all keeps duplicate rows. A repeated invoice id is skipped below, so each invoice is
        // counted, given its attachment and parsed once.
        querySql.append(" union all ");

        // Second half: base bill, then invoices linked through the voucher-invoice table, where
        // the base bill id is matched as the voucher id.
        querySql.append(bsvSql)
                .append("left join ").append(" tk_eafc_voucher_invoice ").append(" vi on bsb.fid = vi.fk_eafc_voucher_id")
                .append("\n");
        querySql.append(" left join ").append(" t_eafc_invoice ").append(" inv on vi.fk_eafc_invoice_id = inv.fid").append(bsvFilter)
                .append("\n");

        // The parameters fill the placeholders in order: start and end for the first half, then
        // start and end for the second.
        DB.query(new DBRoute(dbKey), querySql.toString(), new Object[]{periods[0], periods[1], periods[0], periods[1]}, rs -> {
            while (rs.next()) {
                // JDBC getLong returns 0 for SQL NULL, but the inv.fid filter keeps real invoice
                // ids here.
                long invFid = rs.getLong("inv_fid");
                long bsbForgid = rs.getLong("bsb_forgid");
                long bsbFkEafcBookType = rs.getLong("bsb_fk_eafc_book_type");
                long bsbFkEafcBusiness = rs.getLong("bsb_fk_eafc_business");
                Date bsbFkEafcPeriod = rs.getDate("bsb_fk_eafc_period");
                String invFkEafcOpenXbrl = rs.getString("inv_fk_eafc_open_xbrl");
                String invFkEafcReceiveXbrl = rs.getString("inv_fk_eafc_receive_xbrl");
                Long invFinvoiceType = rs.getLong("inv_finvoice_type");

                String bsbFkEafcPeriodStr = DateUtils.formatDate(bsbFkEafcPeriod, "yyyy-MM");
                // The bucket is chosen from each row's own organization, book type, business and
                // month, so a business not seen before gets a new bucket.
                PilotFilesInfo pilotFilesInfo = getPilotFilesInfo(pilotFilesInfos, bsbForgid, bsbFkEafcBookType, bsbFkEafcBusiness, bsbFkEafcPeriodStr);
                // An id already in the bucket is skipped. This stops an invoice that comes from
                // both halves of the union, or from several link rows, from being counted, given
                // an attachment or analyzed twice.
                if (pilotFilesInfo.billMap.containsKey(invFid)) {
                    continue;
                }
                pilotFilesInfo.addCount(invFid);

                // An invoice counts one attachment if either its open or its receive XBRL column
                // is non-blank, and never more than one.
                if (StringUtils.isNotBlank(invFkEafcOpenXbrl) || StringUtils.isNotBlank(invFkEafcReceiveXbrl)) {
                    pilotFilesInfo.addAttmentcount(invFid);
                }
                // The invoice type id is turned back into its number, and the number chooses the
                // XbrlEnum. The current row of the result set is passed on.
                String typeId = invoiceTypeMap.get(invFinvoiceType);
                XbrlEnum xbrlByType = getXbrlByType(typeId);
                analysisService.analysisXml(rs, xbrlByType);
            }
            // Returning true ends the query callback after all rows have been read.
            return true;
        });
    }

    /**
     * 统计银行回单并解析xbrl
     */
    private void queryHd(List<PilotFilesInfo> pilotFilesInfos, Long orgId, Long bookTypeId, Date[] periods) {
        // Loads bank receipts for one organization, book type and month whose data status is "5"
        // and whose business number is HD, with all their fields.
        QFilter qFilter = new QFilter("org.id", "=", orgId)
                .and("eafc_book_type.id", "=", bookTypeId)
                .and("eafc_period", ">=", periods[0])
                .and("eafc_period", "<=", periods[1])
                .and("eafc_data_stauts", "=", "5")
                .and("eafc_business.number", "in", new String[]{"HD"});


        DynamicObject[] hdDzds = BusinessDataServiceHelper.load("eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt"), qFilter.toArray());
        for (int i = 0; i < hdDzds.length; i++) {
            DynamicObject hdDzd = hdDzds[i];

            long qId = hdDzd.getLong("id");
            long qOrgId = hdDzd.getLong("org.id");
            long qBookTypeId = hdDzd.getLong("eafc_book_type.id");
            long qBusinessId = hdDzd.getLong("eafc_business.id");
            Date eafcPeriod = hdDzd.getDate("eafc_period");
            String businessNum = hdDzd.getString("eafc_business.number");

            String eafcPeriodStr = DateUtils.formatDate(eafcPeriod, "yyyy-MM");
            PilotFilesInfo pilotFilesInfo = getPilotFilesInfo(pilotFilesInfos, qOrgId, qBookTypeId, qBusinessId, eafcPeriodStr);
            // addCount keeps an existing entry, so a receipt already in the bucket is not counted
            // again. Receipts add to the count but never to the attachment total.
            pilotFilesInfo.addCount(qId);
            DynamicObjectCollection entryFiles = hdDzd.getDynamicObjectCollection("eafc_entryfile");
            try {
                // An analysis failure is printed and the loop goes on to the next receipt.
                analysisService.analysisXml(hdDzd, XbrlEnum.BKER_RECEIVER);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Every loaded receipt goes through the platform "save" operation after analysis, whether
        // or not its analysis threw.
        if (hdDzds.length > 0) {
            OperationResult optResult = OperationServiceHelper.executeOperate("save", "eafc_bank_receipt", hdDzds, OperateOption.create());
            List<Object> successPkIds = optResult.getSuccessPkIds();
        }
    }

    /**
     * 统计银行对账单及其附件并解析xbrl
     */
    private void queryDzd(List<PilotFilesInfo> pilotFilesInfos, Long orgId, Long bookTypeId, Date[] periods) {
        // Same filter as queryHd, but for statements whose business number is DZD.
        QFilter qFilter = new QFilter("org.id", "=", orgId)
                .and("eafc_book_type.id", "=", bookTypeId)
                .and("eafc_period", ">=", periods[0])
                .and("eafc_period", "<=", periods[1])
                .and("eafc_data_stauts", "=", "5")
                .and("eafc_business.number", "in", new String[]{"DZD"});

        DynamicObject[] hdDzds = BusinessDataServiceHelper.load("eafc_bank_statement", EafcUtil.getAllFieldSql("eafc_bank_statement"), qFilter.toArray());
        for (int i = 0; i < hdDzds.length; i++) {
            DynamicObject hdDzd = hdDzds[i];

            long qId = hdDzd.getLong("id");
            long qOrgId = hdDzd.getLong("org.id");
            long qBookTypeId = hdDzd.getLong("eafc_book_type.id");
            long qBusinessId = hdDzd.getLong("eafc_business.id");
            Date eafcPeriod = hdDzd.getDate("eafc_period");
            String businessNum = hdDzd.getString("eafc_business.number");

            String eafcPeriodStr = DateUtils.formatDate(eafcPeriod, "yyyy-MM");
            PilotFilesInfo pilotFilesInfo = getPilotFilesInfo(pilotFilesInfos, qOrgId, qBookTypeId, qBusinessId, eafcPeriodStr);
            pilotFilesInfo.addCount(qId);
            DynamicObjectCollection entryFiles = hdDzd.getDynamicObjectCollection("eafc_entryfile");
            try {
                // Statements use BKRS_RECEIVER. An analysis failure is printed and does not stop
                // the attachment count below.
                analysisService.analysisXml(hdDzd, XbrlEnum.BKRS_RECEIVER);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Each entry file row adds one attachment to this statement's id. addCount above has
            // already put the id in the map, so the lookup in addAttmentcount finds it. For
            // example, a statement with 3 file rows adds 1 to the count and 3 to the attachments.
            entryFiles.stream().forEach(entryInfo -> {
                long entryId = entryInfo.getLong("id");
                pilotFilesInfo.addAttmentcount(qId);
            });
        }

        // Every loaded statement is put through the "save" operation, as in queryHd.
        if (hdDzds.length > 0) {
            OperationResult optResult = OperationServiceHelper.executeOperate("save", "eafc_bank_statement", hdDzds, OperateOption.create());
            List<Object> successPkIds = optResult.getSuccessPkIds();
        }
    }

    /**
     * Picks the XBRL kind from an invoice type number: "1" gives INV_ORD_RECEIVER, "2" gives
     * INV_SPCL_RECEIVER, and any other number leaves the result null.
     */
    private XbrlEnum getXbrlByType(String type) {
        XbrlEnum xbrlEnum = null;

        switch (type) {
            case "1":
                xbrlEnum = XbrlEnum.INV_ORD_RECEIVER;
                break;
            case "2":
                xbrlEnum = XbrlEnum.INV_SPCL_RECEIVER;
                break;
            default:
                break;
        }


        return xbrlEnum;

    }

    /**
     * 电子普通发票
     *
     * @param content xbrl 内容
     * @param xbrlRs  rs 查询结果
     */
    private void parseOrdReceiver(String content, ResultSet xbrlRs) throws SQLException {
        // xbrlRs must sit on a row of the invoice query, whose aliases these column names match.
        String inv_fk_eafc_open_xbrl = xbrlRs.getString("inv_fk_eafc_open_xbrl");
        String inv_fk_eafc_receive_xbrl = xbrlRs.getString("inv_fk_eafc_receive_xbrl");
        long inv_fid = xbrlRs.getLong("inv_fid");

    }

    /**
     * 查找对应的试点统计信息，不存在则新建并加入列表
     *
     * @param pilotInfos  待操作列表
     * @param rOrgId      组织
     * @param rBookTypeId 账簿
     * @param rBusinessId 业务类型
     * @param rPeriod     期间
     */
    private PilotFilesInfo getPilotFilesInfo(List<PilotFilesInfo> pilotInfos, Long rOrgId, Long rBookTypeId, Long rBusinessId, String rPeriod) {
        // Linear search over the list, comparing the boxed ids with equals, so values match by
        // number and not by identity. A miss creates a bucket and appends it, so the next call
        // with the same four values returns that same object.
        Optional<PilotFilesInfo> pilotOpt = pilotInfos.stream().filter(item -> rPeriod.equals(item.getPeriod())
                && rOrgId.equals(item.getOrgId())
                && rBookTypeId.equals(item.getBookTypeId())
                && rBusinessId.equals(item.getBusinessId())
        ).findFirst();
        PilotFilesInfo pilotFilesInfo;
        if (pilotOpt.isPresent()) {
            pilotFilesInfo = pilotOpt.get();
        } else {
            pilotFilesInfo = createPilotFilesInfo(rOrgId, rBookTypeId, rBusinessId, rPeriod);
            pilotInfos.add(pilotFilesInfo);
        }
        return pilotFilesInfo;
    }

    /**
     * A new bucket starts with an empty billMap, so its count and attachment total are both zero.
     */
    private PilotFilesInfo createPilotFilesInfo(Long rOrgId, Long rBookTypeId, Long rBusinessId, String rPeriod) {
        PilotFilesInfo pilotFilesInfo = new PilotFilesInfo();
        pilotFilesInfo.setOrgId(rOrgId);
        pilotFilesInfo.setPeriod(rPeriod);
        pilotFilesInfo.setBookTypeId(rBookTypeId);
        pilotFilesInfo.setBusinessId(rBusinessId);
        return pilotFilesInfo;
    }

    /**
     * Counting bucket for one organization, book type, business and month.
     */
    class PilotFilesInfo {
        /**
         * Key is a counted id (invoice, receipt or statement), and value is the number of
         * attachments for that id. Both totals are worked out from this map.
         */
        private Map<Long, Integer> billMap = new HashMap<>();

        private Long orgId;
        private Long bookTypeId;
        private Long businessId;
        private String period;

        private int count;
        private int attmentcount;

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }


        public Long getBookTypeId() {
            return bookTypeId;
        }

        public void setBookTypeId(Long bookTypeId) {
            this.bookTypeId = bookTypeId;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        /**
         * The count is the number of distinct ids. For example, ids 11 and 12 with 0 and 3
         * attachments give count 2 and an attachment total of 3.
         */
        public int getCount() {
            return billMap.size();
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * Adds the id with zero attachments if it is missing. A repeated id changes nothing.
         */
        public void addCount(Long billId) {
            billMap.computeIfAbsent(billId, k -> 0);
        }

        public Integer getAttmentcount() {
            // Sum of all attachment values, and 0 for an empty map.
            return billMap.values().stream().reduce(0, Integer::sum);
        }

        /**
         * The id must already have been added through addCount. Otherwise get returns null and the
         * unboxing throws NullPointerException.
         */
        public void addAttmentcount(Long billId) {
            billMap.put(billId, billMap.get(billId) + 1);
        }


        public void setAttmentcount(int attmentcount) {
            this.attmentcount = attmentcount;
        }

        public Long getBusinessId() {
            return businessId;
        }

        public void setBusinessId(Long businessId) {
            this.businessId = businessId;
        }
    }
}
