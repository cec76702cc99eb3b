/*
 * Builds a download tree of bank receipts, bank statements and invoices for a set of
 * voucher-package records, with one node per organisation under the given root. packageData groups
 * the records by organisation, adds an organisation node for each, and for each record runs three
 * queries (receipts, statements, invoices) over the month of its period, passing each hit to
 * createNode, which adds a file leaf under that organisation. During this first pass createNode
 * also collects receipt credit codes and invoice seller tax numbers into relCreditMap.
 * calPilotWithCai then reruns the queries in related mode for other organisations matching those
 * codes, and createDyOrgAndFileNode hangs those results under root children named by the code.
 * updatePilot separately marks the records as downloaded and saves them.
 */
package kd.eafc.aruse.formplugin.judicial;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.utils.PilotUtil;
import kd.eafc.common.constant.aruse.EafcVoucherPilotConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

public class CalculatePoiltHandler {
    // 当前操作用户
    private DynamicObject userOptDyObj;
    /**
     * Parent id given to every organisation node created under the root, in both the first pass
     * and related mode.
     */
    private static final String ROOTID = "1";
    // 当前要执行的导包实例
    private DynamicObject[] pilotDyObjs;

    /**
     * Tree passed in and returned by packageData; organisation nodes are its direct children, and
     * createDyOrgAndFileNode searches those children by id.
     */
    private TreeNode root;

    // 所有发票类型
    private List<Long> fpTypeIds;

    /**
     * Route key of the base-bill entity type, used to run the raw invoice SQL against the same
     * database as that table.
     */
    private String dbKey;

    // 业务底表
    private String baseBillTable;

    // 凭证文件表
    private String entryFileTable;

    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    private PilotUtil pilotUtil = new PilotUtil();

    /**
     * Per organisation id, the codes seen in the first pass: credit codes from receipts and seller
     * tax numbers from invoices. calPilotNumbers puts an empty set here before querying, which
     * createNode relies on when it calls get(orgId).add.
     */
    private Map<Long, Set<String>> relCreditMap = new HashMap<>();


    /**
     * Reads table aliases from the base-bill type: its own table and the item table of its
     * eafc_entryfile entry. The cast requires that property to be an EntryProp.
     */
    public CalculatePoiltHandler(TreeNode root, DynamicObject[] pilotDyObjs, DynamicObject userOptDyObj) {
        DynamicObjectType dt = EafcBaseBillConstant.DT;
        String dbKey = dt.getDBRouteKey();
        this.baseBillTable = dt.getAlias();
        this.fpTypeIds = pilotUtil.getAllInvId();
        DynamicProperty property = dt.getProperty("eafc_entryfile");
        this.entryFileTable = ((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias();
        this.pilotDyObjs = pilotDyObjs;
        this.root = root;
        this.dbKey = dbKey;
        this.userOptDyObj = userOptDyObj;
    }

    /**
     * For each record sets status VAR_1, adds one to the download count (2 becomes 3), stamps
     * operator, operation time and last download time, then saves all records in one update call.
     */
    public void updatePilot() {
        for (int i = 0; i < this.pilotDyObjs.length; i++) {
            DynamicObject pilotDyObj = this.pilotDyObjs[i];
            // 下载次数
            final int downloadCount = pilotDyObj.getInt("eafc_download_count");
            pilotDyObj.set("eafc_status", EafcVoucherPilotConstant.Status.VAR_1.getValue());
            pilotDyObj.set("eafc_download_count", downloadCount + 1);
            pilotDyObj.set("eafc_opt_date", new Date());
            pilotDyObj.set("eafc_opt_user", userOptDyObj);
            pilotDyObj.set("eafc_download_lasttime", new Date());
        }
        SaveServiceHelper.update(this.pilotDyObjs);
    }

    /**
     * Groups records by org.id, e.g. records for orgs 10, 10 and 20 give two organisation nodes,
     * one fed by two records and one by a single record.
     */
    public TreeNode packageData() {
        Map<Long, List<DynamicObject>> groupByOrg = Arrays.stream(this.pilotDyObjs).collect(Collectors.groupingBy(dyObj -> {
            long orgId = dyObj.getLong("org.id");
            return orgId;
        }));

        Set<Long> orgSet = groupByOrg.keySet();
        // Fetches the enterprise tax number of each organisation from the archive, used only in
        // the organisation node name.
        DynamicObjectCollection queryOrg = QueryServiceHelper.query("eafc_general_archive_base",
                "id,eafc_enterprise_tax,eafc_booktype.id,eafc_org.id",
                new QFilter("eafc_org.id", QCP.in, orgSet).toArray());
        // toMap throws IllegalStateException if two archive rows share an organisation; an
        // organisation with no archive row yields null in its node name.
        Map<Long, String> orgMap = queryOrg.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("eafc_org.id"),
                dynamicObject -> dynamicObject.getString("eafc_enterprise_tax")));
        for (Long orgId : orgSet) {
            List<DynamicObject> orgObjs = groupByOrg.get(orgId);

            // Node id is the org id plus "org", e.g. org 10 gives "10org" named
            // "receiver_<tax>_<millis>".
            TreeNode orgTree = new TreeNode(ROOTID, orgId + "org", "receiver_" + orgMap.get(orgId) + "_" + System.currentTimeMillis());

            root.addChild(orgTree);
            orgObjs.stream().forEach(pilotDyObj -> {
                this.calPilotNumbers(orgTree, pilotDyObj.getLong("eafc_book_type.id"), pilotDyObj.getLong("org.id"),
                        pilotDyObj.getDate("eafc_period"));
            });
        }

        // Runs only after every organisation's first pass, because relCreditMap is complete only
        // then.
        this.calPilotWithCai(groupByOrg);

        return root;
    }

    /**
     * For each organisation collected in the first pass, reruns the queries for each of its
     * records with isRel true and no organisation node, so results go to code-named nodes instead.
     */
    private void calPilotWithCai(Map<Long, List<DynamicObject>> groupByOrg) {
        Set<Long> orgSet = relCreditMap.keySet();
        for (Long orgId : orgSet) {
            // Not null, since relCreditMap keys come from the same records that built groupByOrg.
            List<DynamicObject> orgObjs = groupByOrg.get(orgId);
            Set<String> creditSet = relCreditMap.get(orgId);
            orgObjs.stream().forEach(pilotDyObj -> {
                final long bookTypeId = pilotDyObj.getLong("eafc_book_type.id");
                final Date period = pilotDyObj.getDate("eafc_period");
                Date[] periods = EafcUtil.getStartAndEndDateByMonth(period);
                // An organisation whose first pass found no codes is skipped, so no related query
                // runs with an empty code set.
                if (creditSet.size() > 0) {
                    this.queryHd(null, orgId, bookTypeId, periods, creditSet, true);
                    this.queryDzd(null, orgId, bookTypeId, periods, creditSet, true);
                    this.queryFp(null, orgId, bookTypeId, periods, creditSet, true);
                }
            });
        }
    }

    /**
     * Converts the period into the first and last dates of its month, then queries in the fixed
     * order receipts, statements, invoices.
     */
    private void calPilotNumbers(TreeNode orgTree, Long bookTypeId, Long orgId, Date period) {
        Date[] periods = EafcUtil.getStartAndEndDateByMonth(period);
        // The set must exist before the queries, because createNode adds codes to it without a
        // null check.
        relCreditMap.computeIfAbsent(orgId, item -> new HashSet<>());
        this.queryHd(orgTree, orgId, bookTypeId, periods, null, false);
        this.queryDzd(orgTree, orgId, bookTypeId, periods, null, false);
        this.queryFp(orgTree, orgId, bookTypeId, periods, null, false);
    }

    /**
     * Runs one SQL of two halves joined by union all: invoices reached through the voucher-bill
     * and bill-invoice tables, and invoices reached through the voucher-invoice table, both
     * filtered by the same where clause.
     */
    private void queryFp(TreeNode orgTree, Long orgId, Long bookTypeId, Date[] periods, Set<String> relOrgs,
                         final boolean isRel) {
        StringBuffer bsvFilter = new StringBuffer();
        List<Object> filterParams = new ArrayList<>();
        filterParams.add(periods[0]);
        filterParams.add(periods[1]);
        bsvFilter.append(" where bsb.fk_eafc_book_type = ").append(bookTypeId).append(" and bsb.fk_eafc_period between ? and ?");
        bsvFilter.append(" and inv.fid is not null ");
        // With no invoice types configured, no type restriction is added and any invoice type
        // matches.
        if (fpTypeIds.size() > 0) {
            final String invoiceTypeStr = EafcUtil.convertSetToStringNoDex(fpTypeIds);
            bsvFilter.append(" and inv.finvoice_type in (").append(invoiceTypeStr).append(")");
        }

        // Related mode keeps invoices whose seller tax number is in the collected set from other
        // organisations; e.g. two codes give "in (?,?)" and parameters [start, end, code1, code2].
        if (isRel) {
            // 税号通过参数绑定传入
            bsvFilter.append(" and (inv.fsaler_tax_no in (").append(String.join(",", Collections.nCopies(relOrgs.size(), "?"))).append(") )");
            filterParams.addAll(relOrgs);
            bsvFilter.append("  and bsb.forgid <> ").append(orgId);
        } else {
            bsvFilter.append("  and bsb.forgid = ").append(orgId);
        }

        StringBuffer bsvSql = new StringBuffer();
        StringBuffer querySql = new StringBuffer();
        // createNode reads columns by names such as bsb_fid and inv_fk_eafc_file_cod, so this
        // field list and those names must stay in step.
        bsvSql.append("select ")
                .append(EafcUtil.convertSqlField("bsb.fid",
                        "inv.fsaler_tax_no",
                        "bsb.forgid",
                        "bsb.fk_eafc_book_type",
                        "bsb.fk_eafc_business",
                        "bsb.fk_eafc_period",
                        "inv.fid",
                        "inv.fk_eafc_file_cod",
                        "inv.fk_eafc_open_xbrl",
                        "inv.fk_eafc_receive_xbrl",
                        "inv.finvoice_code",
                        "inv.finvoice_no",
                        "inv.finvoice_type")
                )
                .append("  from ")
                .append(baseBillTable)
                .append(" bsb").append("\n");

        querySql.append(bsvSql).append("left join ").append(" tk_eafc_voucher_bill ").append(" vb on bsb.fid = vb.fk_eafc_bill_id").append("\n");
        querySql.append(" left join ").append(" tk_eafc_bill_invoice ").append(" bi on vb.fk_eafc_bill_id = bi.fk_eafc_bill_id").append("\n");
        // The where clause follows the last join of each half, so it filters the joined rows of
        // both halves.
        querySql.append(" left join ").append(" t_eafc_invoice ").append(" inv on bi.fk_eafc_invoice_id = inv.fid").append(bsvFilter).append("\n");
        querySql.append(" union all ");
        querySql.append(bsvSql).append("left join ").append(" tk_eafc_voucher_invoice ").append(" vi on bsb.fid = vi.fk_eafc_voucher_id").append("\n");
        querySql.append(" left join ").append(" t_eafc_invoice ").append(" inv on vi.fk_eafc_invoice_id = inv.fid").append(bsvFilter).append("\n");

        // union all 的两段各使用一份过滤参数
        List<Object> params = new ArrayList<>(filterParams);
        // The placeholders occur once per half, so the list is doubled: the four parameters above
        // become eight.
        params.addAll(filterParams);

        // Each row is handed to createNode while the result set is positioned on it.
        DB.query(new DBRoute(dbKey), querySql.toString(), params.toArray(), (rs) -> {
            DateUtils.formatDate(new Date(), "yyyyMMdd");
            while (rs.next()) {
                this.createNode(orgTree, orgId, "FP", rs, isRel);
            }
            return true;
        });
    }

    /**
     * Loads bank receipts of business HD with data status "5" in the book type and month. Related
     * mode excludes the organisation itself and requires its credit code to be in the collected
     * set.
     */
    private void queryHd(TreeNode orgTree, Long orgId, Long bookTypeId, Date[] periods, Set<String> relOrgs,
                         final boolean isRel) {
        QFilter qFilter = new QFilter("eafc_book_type.id", QCP.equals, bookTypeId)
                .and("eafc_period", QCP.large_equals, periods[0])
                .and("eafc_period", QCP.less_equals, periods[1])
                .and("eafc_data_stauts", QCP.equals, "5")
                .and("eafc_business.number", QCP.in, new String[]{"HD"});
        if (isRel) {
            qFilter.and("org.id", "!=", orgId)
                    .and("eafc_creditcode", QCP.in, relOrgs);
        } else {
            qFilter.and("org.id", QCP.equals, orgId);
        }

        DynamicObject[] hdDzds = BusinessDataServiceHelper.load("eafc_bank_receipt", EafcUtil.getAllFieldSql("eafc_bank_receipt"),
                qFilter.toArray());
        for (int i = 0; i < hdDzds.length; i++) {
            DynamicObject hdDzd = hdDzds[i];
            final Long id = hdDzd.getLong("id");
            final Date period = hdDzd.getDate("eafc_period");
            final DynamicObjectCollection entryFiles = hdDzd.getDynamicObjectCollection("eafc_entryfile");
            this.createNode(orgTree, orgId, "HD", hdDzd, isRel);
        }
        // Non-empty results are saved again through the entity's save operation; the result is not
        // inspected.
        if (hdDzds.length > 0) {
            OperationResult optResult = OperationServiceHelper.executeOperate("save",
                    "eafc_bank_receipt", hdDzds, OperateOption.create());
            optResult.getSuccessPkIds();
        }
    }

    /**
     * Loads bank statements of business DZD with data status "5" for the organisation, book type
     * and month, then saves them through the save operation when any were found.
     */
    private void queryDzd(TreeNode orgTree, Long orgId, Long bookTypeId, Date[] periods, Set<String> relOrgs
            , final boolean isRel) {
        QFilter qFilter = new QFilter("org.id", QCP.equals, orgId)
                .and("eafc_book_type.id", QCP.equals, bookTypeId)
                .and("eafc_period", QCP.large_equals, periods[0])
                .and("eafc_period", QCP.less_equals, periods[1])
                .and("eafc_data_stauts", QCP.equals, "5")
                .and("eafc_business.number", QCP.in, new String[]{"DZD"});
        DynamicObject[] hdDzds = BusinessDataServiceHelper.load("eafc_bank_statement",
                EafcUtil.getAllFieldSql("eafc_bank_statement"),
                qFilter.toArray());
        for (int i = 0; i < hdDzds.length; i++) {
            DynamicObject hdDzd = hdDzds[i];
            final Long id = hdDzd.getLong("id");
            final Long org = hdDzd.getLong("org.id");
            final Long eafcBookType = hdDzd.getLong("eafc_book_type.id");
            final Long eafcBusiness = hdDzd.getLong("eafc_business.id");
            final Date period = hdDzd.getDate("eafc_period");
            final String billBusiness = hdDzd.getString("eafc_business.number");
            this.createNode(orgTree, orgId, "DZD", hdDzd, isRel);
        }
        if (hdDzds.length > 0) {
            OperationResult optResult = OperationServiceHelper.executeOperate("save",
                    "eafc_bank_statement", hdDzds, OperateOption.create());
            optResult.getSuccessPkIds();
        }
    }

    /**
     * Type selects the source: HD and DZD pass an entity, FP passes the result set at its current
     * row. Receipts and statements use their first entry file of file type "2".
     */
    private void createNode(TreeNode orgTree, Long orgId, String type, final Object obj, final boolean isRel) {
        String billType = "";
        String fileurl = "";
        String filename = "";
        Long date = System.currentTimeMillis();
        Long billId = 0L;
        String nodeId = UUID.randomUUID().toString();
        switch (type) {
            case "HD": {
                // 回单
                billType = "bker";
                DynamicObject dyObj = (DynamicObject) obj;
                final DynamicObjectCollection entryFiles = dyObj.getDynamicObjectCollection("eafc_entryfile");
                final String creditcode = dyObj.getString("eafc_creditcode");
                Optional<DynamicObject> fileOpt = entryFiles.stream().filter(entry -> "2".equals(entry.getString("eafc_filetype"))).findFirst();
                // Codes are collected only in the first pass, and before the file check, so a
                // receipt without a file still contributes its code.
                if (!isRel && StringUtils.isNotBlank(creditcode)) {
                    relCreditMap.get(orgId).add(creditcode);
                }
                // A receipt without a type "2" file adds no node.
                if (!fileOpt.isPresent()) {
                    return;
                }
                DynamicObject dynamicObject = fileOpt.get();
                billId = dynamicObject.getLong("id");
                filename = dynamicObject.getString("eafc_filename");
                fileurl = dynamicObject.getString("eafc_fileurl");

                // 关联方单据挂到以信用代码命名的组织节点下
                createDyOrgAndFileNode(isRel, creditcode, fileurl, billType, filename, billId);
                break;
            }
            case "DZD": {
                // 对账单 下载底账
                DynamicObject dyObj = (DynamicObject) obj;
                final DynamicObjectCollection entryFiles = dyObj.getDynamicObjectCollection("eafc_entryfile");
                Optional<DynamicObject> fileOpt = entryFiles.stream().filter(entry -> "2".equals(entry.getString("eafc_filetype"))).findFirst();
                if (!fileOpt.isPresent()) {
                    return;
                }
                DynamicObject dynamicObject = fileOpt.get();
                billId = dynamicObject.getLong("id");
                filename = dynamicObject.getString("eafc_filename");
                fileurl = dynamicObject.getString("eafc_fileurl");
                // Statements never reach createDyOrgAndFileNode and their code is not collected.
                billType = "bkrs";
                break;
            }
            case "FP":
                try {
                    ResultSet rs = (ResultSet) obj;
                    billId = rs.getLong("bsb_fid");
                    String invFkEafcFileCod = rs.getString("inv_fk_eafc_file_cod");
                    String invFkEafcOpenXbrl = rs.getString("inv_fk_eafc_open_xbrl");
                    String invFkEafcReceiveXbrl = rs.getString("inv_fk_eafc_receive_xbrl");
                    String invFsalerTaxNo = rs.getString("inv_fsaler_tax_no");
                    filename = invFkEafcFileCod;
                    // Prefers the issued-invoice file, falling back to the received one.
                    fileurl = StringUtils.isNotBlank(invFkEafcOpenXbrl) ? invFkEafcOpenXbrl : invFkEafcReceiveXbrl;
                    final Long invFinvoiceType = rs.getLong("inv_finvoice_type");
                    billType = pilotUtil.getPilotInvById(invFinvoiceType);

                    if (!isRel && StringUtils.isNotBlank(invFsalerTaxNo)) {
                        relCreditMap.get(orgId).add(invFsalerTaxNo);
                    }

                    // An invoice with no file name or no file url adds no node, though its seller
                    // tax number was already collected.
                    if (StringUtils.isBlank(fileurl) || StringUtils.isBlank(filename)) {
                        return;
                    }
                    // 关联方单据挂到以销方税号命名的组织节点下
                    createDyOrgAndFileNode(isRel, invFsalerTaxNo, fileurl, billType, filename, billId);
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
                break;

            default:
                break;
        }

        // First-pass leaf, e.g. billType "bkrs" and billId 42 give "bkrs_receiver_<millis>_42";
        // billId is the entry file id for receipts and statements and the base bill id for
        // invoices.
        if (!isRel) {
            TreeNodeDataDto nodeDataDto = new TreeNodeDataDto();
            TreeNode bankNode = new TreeNode(orgTree.getId(), nodeId, billType + "_receiver_" + date
                    + "_" + billId);
            bankNode.setData(nodeDataDto);
            nodeDataDto.setFileInfoList(Arrays.asList(new NodeFileInfo(fileService, fileurl, filename)));
            orgTree.addChild(bankNode);
        }
    }

    /**
     * Does nothing outside related mode. Otherwise finds or creates the root child with id code
     * plus "org" and adds a file leaf to it, so records sharing a code share one node.
     */
    public void createDyOrgAndFileNode(boolean isRel, String creditcode, String fileurl, String billType,
                                        String filename, Long billId) {
        if (!isRel) {
            return;
        }
        Long date = System.currentTimeMillis();
        String nodeId = UUID.randomUUID().toString();
        String orgNodeId = creditcode + "org";
        TreeNode orgTree = null;
        // 获取第一层组织节点
        Optional<TreeNode> orgNodeOpt = root.getChildren().stream().filter(node -> orgNodeId.equals(node.getId())).findFirst();
        if (orgNodeOpt.isPresent()) {
            orgTree = orgNodeOpt.get();
        } else {
            orgTree = new TreeNode(ROOTID, orgNodeId, "receiver_" + creditcode + "_" + System.currentTimeMillis());
        }

        TreeNodeDataDto nodeDataDto = new TreeNodeDataDto();
        TreeNode bankNode = new TreeNode(orgTree.getId(), nodeId, billType + "_receiver_" + date
                + "_" + billId);
        bankNode.setData(nodeDataDto);
        nodeDataDto.setFileInfoList(Arrays.asList(new NodeFileInfo(fileService, fileurl, filename)));
        orgTree.addChild(bankNode);
        // A new organisation node is attached to the root only after its first leaf is added; a
        // found node is already attached.
        if (!orgNodeOpt.isPresent()) {
            root.addChild(orgTree);
        }
    }
}
