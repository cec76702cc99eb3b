/*
 * Exports selected voucher pilot records as one zip file and records the progress in a
 * download-management record. `execute` saves that record first and loads the pilots named in the
 * task parameters. It has `CalculatePoiltHandler` fill a `TreeNode` hierarchy, then `saveFile`
 * writes the tree into a per-run temporary folder, zips it and uploads the zip to the attachment
 * file service. The instance fields `downloadAtom`, `downMagId` and `userOptDyObj` carry state
 * from the `try` block into the `finally` block, which marks the record as finished or failed. The
 * private helpers find or create voucher type, period and number nodes, and attach the files of
 * bills, bank receipts and invoices to nodes.
 */
package kd.eafc.aruse.task;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.aruse.formplugin.judicial.CalculatePoiltHandler;
import kd.eafc.common.constant.aruse.EafcVoucherPilotConstant;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;

import org.apache.commons.lang.StringUtils;

public class VoucherPoiltDyTask extends AbstractTask {
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Taken from the request context that is current when the task object is constructed. Field
     * initializers run in declaration order, so this field must stay above `BIZ_APPNUMBER` and
     * `APP_NUMBERPATH`, which are built from it.
     */
    private final String tenant_code = RequestContext.get().getTenantCode();
    private final String BIZ_APPNUMBER = tenant_code + File.separator + "EAFC";
    /**
     * Local working root, `<user.home>/KINGDEE_EAFC_DOWNLOAD/<tenant>/EAFC/VOUCHER_DOWNLOAD`.
     * `saveFile` creates one UUID subfolder under it per run and only removes children inside it.
     */
    private final String APP_NUMBERPATH = USER_HOME + File.separator + "KINGDEE_EAFC_DOWNLOAD" + File.separator + BIZ_APPNUMBER + File.separator + "VOUCHER_DOWNLOAD";
    /**
     * Remote folder prefix used as returned. `saveFile` appends a random UUID directly after it,
     * without adding a separator.
     */
    private final String fileserver_save_path = EafcUtil.getInvoiceDir("VOUCHER_DOWNLOAD");

    /**
     * Name of the subfolder inside the per-run folder where `FileHelper` writes the tree's files.
     */
    private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";

    private static Log logger = LogFactory.getLog(VoucherPoiltDyTask.class);
    /**
     * One shared attachment file service. It is handed to every `NodeFileInfo`, it receives the
     * final upload, and its `maxUploadSize` caps the zip size.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final String KEY_TREECONTROL = "eafc_treeviewap";
    private static final String BUSICESSBILL = "业务单据";
    private static final String BILLINVOICE = "单据发票";
    private static final String BANK = "银行回单";
    private static final String VOUCHERINVOICE = "凭证发票";
    private static final String ROOT_NODE = "根节点";
    private static final String ROOTID = "1";
    /**
     * Keys of the task parameter map. `PARAM_POILTIDS` must hold an `Object[]` of pilot ids, and
     * `PARAM_OPTUSERID` holds the operator's user id as a string.
     */
    public static final String PARAM_POILTIDS = "PARAM_POILTIDS";
    public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";
    public static final String DOWNLOAD_MAG_ID = "eafc_download_mag";
    public static final String FILE_URL = "FILE_URL";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String ENTRY_FILE = "eafc_entryfile";
    public static final String OUTPUT_TYPE = "电子凭证试点导出";
    /**
     * Same entity number as `DOWNLOAD_MAG_ID`; `execute` uses both.
     */
    private static final String DOWNLOAD_MAG = "eafc_download_mag";
    /**
     * Id of the download-management record saved in `execute`; the `finally` block reloads the
     * record by this id.
     */
    private String downMagId;

    /**
     * Success flag, set to `true` at the start of each run and cleared by either `catch` block.
     * The `finally` block picks the success or failure fields from it.
     */
    private AtomicBoolean downloadAtom;

    /**
     * Operator user loaded in `execute`. It stays `null` when no id is passed or no user matches,
     * and is then stored and passed on as `null`.
     */
    private DynamicObject userOptDyObj;

    /**
     * Runs the whole export. Every outcome ends in the `finally` block, which sets progress to
     * 100% and status "2" with the download URL, or status "3" with the error message.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Upload path returned by `saveFile`; it stays `null` if anything fails before the upload.
        String tmpFileZip = null;
        String errMsg = null;
        try {
            // Created before any call that can throw, so both `catch` blocks and the `finally`
            // block can use it.
            downloadAtom = new AtomicBoolean(true);
            // A value that is not an `Object[]` throws `ClassCastException`, which the generic
            // `catch` records as a failure.
            Object[] poiltIds = (Object[]) map.get(PARAM_POILTIDS);
            String userOptId = (String) map.get(PARAM_OPTUSERID);
            // A non-numeric id throws `NumberFormatException` from `parseLong`, which ends the run
            // through the generic `catch`.
            if (StringUtils.isNotEmpty(userOptId)) {
                Long userOptIdLong = Long.parseLong(userOptId);
                DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number",
                        new QFilter[]{
                                new QFilter("id", QCP.equals, userOptIdLong)
                        }
                );
                if (null != tmpObjs && tmpObjs.length > 0) {
                    userOptDyObj = tmpObjs[0];
                }
            }
            Date date = new Date();
            String nowDateStr = DateUtils.formatDate(date, "yyyy-MM-dd");
            // Milliseconds since midnight UTC: epoch time modulo 86,400,000, which fits in an
            // `int`. Example: at 12:34:56.000 UTC the remainder is 45,296,000.
            long dayTime = (date.getTime() % (1000 * 60 * 60 * 24));

            // For example `电子凭证试点导出_<yyyy-MM-dd>_45296000`. The name labels the record, and
            // `saveFile` uses it as the zip's base name, so two runs on the same day differ unless
            // they start in the same millisecond.
            String rootName = OUTPUT_TYPE + "_" + nowDateStr + "_" + dayTime;
            TreeNode root = new TreeNode(null, ROOTID, rootName, true);
            // 添加信息
            DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG_ID);
            // `taskId` comes from `AbstractTask`, which ties the record to the scheduled task.
            magDyObj.set("billno", taskId);
            magDyObj.set("eafc_name", rootName);
            magDyObj.set("createtime", new Date());
            magDyObj.set("modifytime", new Date());
            magDyObj.set("eafc_opt_user", userOptDyObj);
            // Initial state is 0% progress, status "1" and a "generating" description; the
            // `finally` block overwrites all of these.
            magDyObj.set("eafc_taskprocess", "0%");
            magDyObj.set("eafc_taskstatus", "1");
            magDyObj.set("eafc_operation_time", 1);
            magDyObj.set("eafc_des_status", "文件生成中");
            // Saved before any export work so that an id exists for `downMagId` and the record is
            // visible even when later steps fail.
            SaveServiceHelper.save(new DynamicObject[]{magDyObj});
            downMagId = magDyObj.getString("id");
            // Loads every field of the pilot records whose id is in `poiltIds`.
            DynamicObject[] pilotDyObjs = BusinessDataServiceHelper.load("eafc_voucher_pilot",
                    EafcUtil.getAllFieldSql("eafc_voucher_pilot"),
                    new QFilter[]{new QFilter("id", QCP.in, poiltIds)});

            // An empty result becomes an `EafcFileException`, whose message goes to `eafc_errmsg`
            // without a log entry.
            if (pilotDyObjs.length == 0) {
                throw new EafcFileException("无数据生成");
            }
            // The handler receives the root, the pilots and the operator. `packageData` returns
            // the filled tree, and `updatePilot` is called before `saveFile`, so a failed zip or
            // upload does not skip it.
            CalculatePoiltHandler poiltHandler = new CalculatePoiltHandler(root, pilotDyObjs, userOptDyObj);
            root = poiltHandler.packageData();
            poiltHandler.updatePilot();
            tmpFileZip = saveFile(root);
            // Status and last-download time are set again only after saveFile returned an upload
            // path; the download count was already raised once by updatePilot.
            Arrays.stream(pilotDyObjs).forEach(dynamicObject -> {
                dynamicObject.set("eafc_status", EafcVoucherPilotConstant.Status.VAR_1.getValue());
                dynamicObject.set("eafc_download_lasttime", new Date());
            });
            SaveServiceHelper.save(pilotDyObjs);
        } catch (EafcFileException fileException) {
            downloadAtom.set(false);
            errMsg = fileException.getMessage();
        } catch (Exception e) {
            downloadAtom.set(false);
            logger.warn(e);
            errMsg = "其他错误,情况错误日志";
        } finally {
            try {
                // Reloads the record by id instead of reusing `magDyObj`, so this block works from
                // the stored state on both paths.
                DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(downMagId, DOWNLOAD_MAG_ID);
                downloadMag.set("eafc_taskprocess", "100%");
                if (downloadAtom.get()) {
                    downloadMag.set("eafc_downloadurl", tmpFileZip);
                    downloadMag.set("eafc_taskstatus", "2");
                    downloadMag.set("eafc_des_status", "文件已生成");
                } else {
                    downloadMag.set("eafc_errmsg", errMsg);
                    downloadMag.set("eafc_taskstatus", "3");
                    downloadMag.set("eafc_des_status", "文件生成失败");
                }
                SaveServiceHelper.save(new DynamicObject[]{downloadMag});
            } catch (Exception e) {
                String eMsg = EafcUtil.collectExceptionStackMsg(e);
                logger.info(eMsg);
            }
        }
    }


    private void pushFileInfo(TreeNode root) {
    }

    /**
     * 创建电子文件
     * @param node
     * @param dynamicObject
     */
    private void createTreeNodeFileInfo(TreeNode node, DynamicObject dynamicObject) {
        // The entity name decides whether files are collected: only `eafc_bill`,
        // `eafc_bank_receipt` and `eafc_voucher` rows contribute. A node for any other form still
        // receives an existing or new, empty data object.
        String formId = dynamicObject.getDynamicObjectType().getName();
        DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection(ENTRY_FILE);
        // The existing data object is reused, so repeated calls on one node add to its file list.
        // `getBank` and `getBillInfo` rely on this to gather all their rows' files on one shared
        // node.
        TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) node.getData();
        if (null == nodeDataDto) {
            nodeDataDto = new TreeNodeDataDto();
        }
        if ("eafc_bill".equals(formId) || "eafc_bank_receipt".equals(formId)
            || "eafc_voucher".equals(formId)) {
            List<NodeFileInfo> fileInfoList = entryFiles
                    .stream()
                    .map(item -> {
                        String fileUrl = item.getString("eafc_fileurl");
                        // Each `eafc_entryfile` row becomes one `NodeFileInfo` holding the shared
                        // file service, the stored URL and the file name.
                        NodeFileInfo fileInfo = new NodeFileInfo(fileService, fileUrl, item.getString("eafc_filename"));
                        return fileInfo;
                    })
                    .collect(Collectors.toList());
            nodeDataDto.getFileInfoList().addAll(fileInfoList);
        }
        node.setData(nodeDataDto);
    }

    /**
     * @param primaKey // 主键ID
     * @param node      // 节点
     * @param parentId // 父业务单据ID
     * @return
     */
    private String getAmtFileUrl(String primaKey, TreeNode node, String parentId) {
        // Picks the file source by the suffix of `parentId`, which must be non-null. The check is
        // case-sensitive: `"billInvoice"` takes the invoice branch, while `"bill"` goes through
        // the base bill to the business entity.
        String fileUrl; //声明文件url
        // Business branch: the base bill's `eafc_business` gives the entity name in `eafc_billid`,
        // and a single-row query on that entity reads one entry file URL.
        if (!parentId.endsWith("Invoice")) { //如果父id不以"Invoice"结尾
            //获得基础单据
            DynamicObject billSupplyMl = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_base_bill");
            //业务
            DynamicObject tableNameObj = (DynamicObject) billSupplyMl.get("eafc_business");
            //业务单据表名
            String tableName = tableNameObj.getString("eafc_billid");
            //查询条件
            QFilter[] qFilter = new QFilter[]{new QFilter("id", QCP.equals, primaKey)};
            //业务查询，
            DynamicObject billsupply = QueryServiceHelper.queryOne(tableName, "eafc_entryfile.eafc_fileurl", qFilter);
            //文件url
            fileUrl = billsupply.getString("eafc_entryfile.eafc_fileurl");
        } else { //否则
            //发票
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(primaKey, "eafc_invoice");
            //文件URL
            fileUrl = invoice.getString("download_url");
        }
        //拼装文件请求路径
        fileUrl = "attachment/preview.do?path=" + fileUrl;
        // Example: a stored URL `a/b.pdf` is returned as `attachment/preview.do?path=a/b.pdf`.
        return fileUrl; //返回文件url

    }

    /**
     * 将文件压缩保存
     *
     * @param root
     * @return
     */
    private String saveFile(TreeNode root) throws Exception {
        // Each run works in its own UUID folder under `APP_NUMBERPATH`, so parallel runs do not
        // share files. The `finally` block removes that folder whether the upload succeeds or
        // fails.
        String uuid = UUID.randomUUID().toString(); // 生成唯一键
        String rootName = root.getText(); // 获取到节点名称
        String tmpDirPath = APP_NUMBERPATH + File.separator + uuid; // 每次记录一个UUID 区分任务临时目录路径
        File tmpDir = FileUtils.createNewFile(tmpDirPath); // 创建当前任务的临时文件夹
        // Ensures the whole folder chain exists before `FileHelper` writes into it.
        tmpDir.mkdirs(); // 创建文件夹路径
        InputStream zipIn = null; // 构建zip输入流
        try {
            String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH; // 构建临时文件文件夹路径
            String tempZipPath = tmpDirPath + File.separator + TEMP_ZIP_PATH; // 构建临时zip文件路径
            FileHelper fileHelper = new FileHelper(tempFilePath, APP_NUMBERPATH); // 构建文件助手
            // Writes the folder structure of the tree and downloads the node files into it. A
            // missing result folder becomes an `EafcFileException` that names the path.
            File tmpFileDir = fileHelper.createFileByTree(root); // 创建文件夹结构，并将文件下载至文件夹
            if (!tmpFileDir.exists()) {
                throw new EafcFileException("临时文件生成失败,路径:" + tmpFileDir.getAbsolutePath());
            }
            // 压缩包路径
            String rootNameZipPath = tmpFileDir + File.separator + rootName + ".zip";
            // 压缩文件路径
            String tmpFileRootName = tmpFileDir + File.separator + rootName;
            logger.info("saveFile:" + tmpFileDir.getAbsolutePath());
            // The zip source path is `<tmpFileDir>/<rootName>`, so the root text must be a valid
            // file-name part; the date and millisecond suffix from `execute` contain no
            // separators.
            File zipFile = fileHelper.createZipByPath(tmpFileRootName); // 创建zip文件,返回压缩包文件
            System.out.println(zipFile.getAbsolutePath());
            // 获得系统限制的最大大小
            long maxUploadSize = fileService.maxUploadSize();
            if (!zipFile.exists()) {
                throw new EafcFileException("zip 生成失败");
            }
            if (zipFile.length() > maxUploadSize) {
                throw new EafcFileException("最大上传文件大小为:" + maxUploadSize + " b,不能超过该大小,建议分批上传!");
            }
            zipIn = Files.newInputStream(zipFile.toPath()); // 打开zip文件输入流
            // 构建保存路径
            String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();
            FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
            fileItem.setCreateNewFileWhenExists(true);
            // The returned path is what `execute` stores as `eafc_downloadurl`.
            String upload = fileService.upload(fileItem); //获取文件个下载路径
            return upload; // 返回远程路径
        } finally {
            // The stream is closed before the folder is removed, so the zip is no longer held open
            // when it is deleted.
            if (null != zipIn) {
                zipIn.close();
            }
            // 目录存在删除
            if (tmpDir.exists()) {
                FileUtils.removeChildrenSafe(APP_NUMBERPATH, tmpDir);
            }
        }
    }


    /**
     * 创建子节点
     *
     * @param root
     * @param dynamicObject
     */
    private TreeNode createNodeChild(TreeNode root, DynamicObject dynamicObject) {
        // Finds or creates three levels under `root`: voucher type, then `<type>_<yyyy-MM>` from
        // the current date, then that text followed directly by the voucher number. Nodes are
        // matched by text, so vouchers with the same type and number share one node. Example: type
        // `A` and number `12` give `A`, `A_<yyyy-MM>` and `A_<yyyy-MM>12`, and the deepest node is
        // returned.
        String voucherType = dynamicObject.getString("eafc_voucher_type");
        String period = dynamicObject.getString("eafc_period");
        String vouchernum = dynamicObject.getString("eafc_vouchernum");
        // When a node has no children yet, the new empty list only makes the search find nothing;
        // new nodes are attached through `addChild`, not through this list.
        List<TreeNode> vouTypeChilds = null == root.getChildren() ? new ArrayList<TreeNode>() : root.getChildren();
        // 如果凭证类型节点存在,返回否则创建
        Optional<TreeNode> vouTypeChildOpt = vouTypeChilds
                .stream()
                .filter(item -> voucherType.equals(item.getText()))
                .findFirst();
        TreeNode vouTypeChild = vouTypeChildOpt.orElseGet(() -> { // 创建凭证类型
            // The parent id is the fixed `ROOTID`, which matches the root id that `execute`
            // creates.
            TreeNode node = new TreeNode(ROOTID, UUID.randomUUID().toString(), voucherType);
            root.addChild(node);
            return node;
        });
        // 构建凭证期间节点
        List<TreeNode> periodChilds = null == vouTypeChild.getChildren() ? new ArrayList<TreeNode>() : vouTypeChild.getChildren();
        String periodFormat = DateUtils.formatDate(new Date(),"yyyy-MM");
        // 如果包含,就不添加,否则添加
        StringBuffer periodText = new StringBuffer(voucherType);
        periodText.append("_").append(periodFormat);
        Optional<TreeNode> periodChildOpt = periodChilds
                .stream()
                .filter(item -> periodText.toString().equals(item.getText())) // 过滤期间
                .findFirst();
        TreeNode periodChild = periodChildOpt.orElseGet(() -> {
            TreeNode node = new TreeNode(vouTypeChild.getId(), UUID.randomUUID() + "", periodText + "");
            vouTypeChild.addChild(node);
            return node;
        });

        // 具体的凭证号
        List<TreeNode> vouchernumChilds = null == periodChild.getChildren() ? new ArrayList<TreeNode>() : periodChild.getChildren();
        String vouchernumText = periodText + vouchernum + "";
        Optional<TreeNode> vouchernumChildOpt = vouchernumChilds
                .stream()
                .filter(item -> vouchernumText.equals(item.getText())) // 过滤凭证号
                .findFirst();
        TreeNode vouchernumChild = vouchernumChildOpt.orElseGet(() -> {
            TreeNode node = new TreeNode(periodChild.getId(), UUID.randomUUID() + "", vouchernumText);
            periodChild.addChild(node);
            return node;
        });
        return vouchernumChild;
    }

    /**
     * 获取凭证下的银行回单信息
     *
     * @param voucher
     * @param bankList
     * @param bank
     */
    private void getBank(DynamicObject voucher, List<TreeNode> bankList, TreeNode bank) {
        // First reads the voucher-to-bank-receipt relation rows for this voucher, skipping receipt
        // id 0. It then loads those receipts with their file entries and passes each one to
        // `createTreeNodeFileInfo` on the single `bank` node, which gathers all receipts' files
        // there.
        QFilter[] bankFilter = new QFilter[]{
                new QFilter("eafc_voucherid", QCP.equals, voucher.get("id"))
                ,new QFilter("eafc_bankreceiptid", "!=", 0)
        };
        DynamicObjectCollection bankListCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", bankFilter);
        // The ids are read as strings to build the `in` filter on the receipt id.
        Object[] eafcBankreceiptids = bankListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_bankreceiptid")).toArray();
        QFilter[] bankFileFilter = new QFilter[]{
                new QFilter("id", QCP.in, eafcBankreceiptids)
        };
        // 获取下载附件
        DynamicObject[] bankFileListObjs = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_file_sign,eafc_file_code,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl", bankFileFilter);
        for (DynamicObject bankFileListObj : bankFileListObjs) {
            createTreeNodeFileInfo(bank, bankFileListObj);
        }
    }

    /**
     * 获取凭证发票
     *
     * @param voucher
     * @param voucherinvoiceList
     * @param voucherInvoice
     */
    private void getVoucherInvoice(DynamicObject voucher, List<TreeNode> voucherinvoiceList, TreeNode voucherInvoice) {
        //获得凭证发票链接-凭证-发票标准关系表
        QFilter[] voucherInvoiceFilter = new QFilter[]{
                new QFilter("eafc_voucherid", QCP.equals, voucher.get("id"))  //凭证下的凭证ID
                ,new QFilter("eafc_invoiceid", "!=", 0)  //凭证下的发票ID
        };
        // 获取该凭证与发票的关系记录
        DynamicObjectCollection voucherInvoiceListCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", voucherInvoiceFilter);
        // 获取该凭证下的所有发票ID
        Object[] voucherInvoiceids = voucherInvoiceListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_invoiceid")).toArray();
        // Invoice ids come from the `eafc_voucher_invoice` relation rows for this voucher,
        // skipping id 0. Each loaded invoice becomes a node whose parent id is `voucherInvoice`'s
        // id; the node is added to `voucherinvoiceList`, not to the `voucherInvoice` node itself.
        QFilter[] voucherInvoiceFileFilter = new QFilter[]{
                new QFilter("id", QCP.in, voucherInvoiceids)  //发票id等于该凭证下的所有发票ID
        };
        // 获取下载附件
        DynamicObject[] voucherInvoiceFileListObjs = BusinessDataServiceHelper.load("eafc_invoice", "id,invoice_no", voucherInvoiceFileFilter);
        for (DynamicObject voucherInvoiceFileListObj : voucherInvoiceFileListObjs) {
            TreeNode voucherinvoiceNode;
            //去除已被删除的脏数据：发票ID无发票
            if(null==voucherInvoiceFileListObj){
                continue;
            }
            String invoiceNo= voucherInvoiceFileListObj.getString("invoice_no"); //发票号码
            // An empty invoice number uses the fixed text `未知发票号` as both id and label, so several
            // such invoices give nodes with the same id. Otherwise the invoice id and number are
            // used.
            if (StringUtils.isEmpty(invoiceNo)) { //为空字符串
                voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), "未知发票号", "未知发票号");
            } else {
                voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), voucherInvoiceFileListObj.getString("id"), invoiceNo);
            }
            voucherinvoiceList.add(voucherinvoiceNode);
        }
    }


    /**
     * 根据凭证关联业务单据，根据业务单据再查询单据发票
     *  @param voucher
     * @param billList
     * @param billinvoiceList
     * @param bill
     * @param billInvoice
     */
    private void getBillInfo(DynamicObject voucher, List<TreeNode> billList, List<TreeNode> billinvoiceList, TreeNode bill, TreeNode billInvoice) {
        // Reads the bill ids for this voucher from `eafc_voucher_bill` and loads those bills with
        // their file entries. Each bill's files are appended to the shared `bill` node. Then, for
        // each bill in turn, its invoices are found through `eafc_bill_invoice` and added as nodes
        // under `billInvoice`'s id to `billinvoiceList`, which costs two extra queries per bill.
        QFilter[] billFilter = new QFilter[]{
                new QFilter("eafc_voucherid", QCP.equals, voucher.get("id"))
                ,new QFilter("eafc_billid", "!=", 0)
        };
        //查询凭证业务单据关系表子表
        DynamicObjectCollection billListCollect = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", billFilter);
        //获得该凭证下挂的单据主键ID
        Object[] eafcBillids = billListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_billid")).toArray();
        QFilter[] billFileFilter = new QFilter[]{
                new QFilter("id", QCP.in, eafcBillids)  //ID等于那个单据主键ID
        };
        // 获取下载附件 通过单据id得到业务单据
        DynamicObject[] billFileListObjs = BusinessDataServiceHelper.load("eafc_bill", "id,eafc_billname,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl", billFileFilter);
        //查询业务单据的同时查询业务发票
        for (DynamicObject billFileListObj : billFileListObjs) {
            //业务单据id
            String billId = billFileListObj.getString("id");
            //给业务单据树节点添加文件信息
            createTreeNodeFileInfo(bill, billFileListObj);
            // The `in` filter below is given the single id string of this bill, so each bill's
            // invoices are looked up separately.
            if (StringUtils.isNotEmpty(billId)) { //如果获得的业务单据ID不为空
                //查询发票-单据发票关系表
                QFilter[] billInvoiceFilter = new QFilter[]{
                        new QFilter("eafc_billid", QCP.in, billId)  //业务单据ID
                        ,new QFilter("eafc_invoiceid", "!=", 0)
                };
                //获得业务单据下的发票ID列表
                DynamicObjectCollection billInvoiceListCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", billInvoiceFilter);
                Object[] voucherInvoiceids = billInvoiceListCollect.stream().map(dynamicObject -> dynamicObject.getString("eafc_invoiceid")).toArray();
                QFilter[] voucherInvoiceFileFilter = new QFilter[]{
                        new QFilter("id", QCP.in, voucherInvoiceids)  //发票ID
                };
                DynamicObjectCollection voucherInvoiceFileListObjs = QueryServiceHelper.query("eafc_invoice", "id,invoice_no", voucherInvoiceFileFilter);
                // A `null` result skips only the current bill; the loop goes on with the next one.
                if (voucherInvoiceFileListObjs == null) {
                    continue;
                }
                for (DynamicObject voucherInvoiceFileListObj : voucherInvoiceFileListObjs) {
                    TreeNode voucherinvoiceNode;
                    //去除已被删除的脏数据：发票ID无发票
                    if(null==voucherInvoiceFileListObj){
                        continue;
                    }
                    String invoiceNo= voucherInvoiceFileListObj.getString("invoice_no");
                    // Same naming rule as in `getVoucherInvoice`: an empty number gives the fixed
                    // `未知发票号` id and label, otherwise the invoice id and number.
                    if (StringUtils.isEmpty(invoiceNo)) {
                        voucherinvoiceNode = new TreeNode(billInvoice.getId(), "未知发票号", "未知发票号");
                    } else {
                        voucherinvoiceNode = new TreeNode(billInvoice.getId(), voucherInvoiceFileListObj.getString("id"), invoiceNo);
                    }
                    billinvoiceList.add(voucherinvoiceNode);
                }
            }

        }
    }



}
