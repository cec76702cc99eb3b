package kd.eafc.aruse.formplugin.borrow;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 借阅申请单表单插件
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * These are business category numbers whose files are excluded from the add-file list.
     */
    private static final List<String> OTHER_LIST = Arrays.asList(
            "BGQC",
            "JDYJS",
            "XHQC",
            "YJQC"
    );

    /**
     * 新建通过已经存在的数据作为模板数据新建
     *
     * @param oldPkValue 旧的数据id
     * @return 续期的开始日期，找不到旧数据时为null
     */
    private Date setRenewalDataOld(Object oldPkValue) {
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldPkValue, "eafc_aruse_borrow_apply");
        if (oldData == null) {
            this.getView().showTipNotification("无法找到旧的借阅单，可提交新的借阅申请");
            return null;
        }
        // Bill type "2" marks the new bill as a renewal and slippage restarts at 0. Both stay
        // because these fields are skipped by the copy loop below.
        this.getModel().setValue("eafc_bill_type", "2");
        this.getModel().setValue("eafc_slippage", 0);

        DataEntityPropertyCollection props = oldData.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : props) {
            if (null != prop && !StringUtils.isEmpty(prop.getName())) {
                String propName = prop.getName();
                // Identity, audit and status fields are left out so the new bill gets its own
                // values; eafc_bill_type is left out so the "2" set above is not overwritten by
                // the old value.
                if (!Arrays.asList(
                        "id",
                        "billno",
                        "auditdate",
                        "createtime",
                        "modifytime",
                        "modifier",
                        "auditor",
                        "billstatus",
                        "eafc_bill_type"
                ).contains(propName)) {

                    if ("eafc_entryentity".equals(propName)) {
                        DynamicObjectCollection fileEntry = oldData.getDynamicObjectCollection("eafc_entryentity");
                        if (null != fileEntry && !fileEntry.isEmpty()) {
                            // Only the related file ids are carried over; the rows are rebuilt
                            // from the current file records by addFileItem, not copied from the
                            // old entry.
                            Object[] pkArray = fileEntry.stream().map(dynamicObject ->
                                    dynamicObject.getLong("eafc_relation_fid1")).toArray();
                            addFileItem(pkArray);
                        }
                    } else if ("eafc_eafc_entryentity".equals(propName)) {
                        DynamicObjectCollection volumeEntry = oldData.getDynamicObjectCollection("eafc_eafc_entryentity");
                        if (null != volumeEntry && !volumeEntry.isEmpty()) {
                            // Volume rows are rebuilt the same way from the related volume ids.
                            Object[] pkArray = volumeEntry.stream().map(dynamicObject ->
                                    dynamicObject.getLong("eafc_relation_fid2")).toArray();
                            addVolumeItem(pkArray);
                        }
                    } else if ("eafc_remake".equals(propName)) {
                        String oldRemark = oldData.getString(prop.getName());
                        // The marker check keeps repeated renewals from stacking the suffix; when
                        // the old remark already carries it, this field is not written at all.
                        if (!StringUtils.isEmpty(oldRemark) && oldRemark.contains("(增加续期30天)")) {
                            // 如果原数据的备注栏就已经有了追加过的值，不再进行追加值
                            continue;
                        }
                        // defaultString turns a null remark into an empty string, so a bill with
                        // no remark ends up with only the suffix.
                        this.getModel().setValue(prop.getName(), StringUtils.defaultString(oldRemark).concat("(增加续期30天)"));
                    } else {

                        // Any property whose name merely contains this token goes through the
                        // switch, and names without a case, such as eafc_entry_cb, hit the default
                        // and are not copied at all.
                        if (propName.contains("eafc_entry_")) {
                            switch (propName) {
                                case "eafc_entry_pz":
                                    addVoucher(oldData);
                                    break;
                                case "eafc_entry_dj":
                                    addBill(oldData);
                                    break;
                                case "eafc_entry_fp":
                                    addInvoice(oldData);
                                    break;
                                case "eafc_entry_yhhd":
                                    addBank(oldData);
                                    break;
                                case "eafc_entry_zz":
                                    addLedger(oldData);
                                    break;
                                case "eafc_entry_mxz":
                                    addSubledger(oldData);
                                    break;
                                case "eafc_entry_xjrj":
                                    addCash(oldData);
                                    break;
                                case "eafc_entry_yhck":
                                    addBankDeposit(oldData);
                                    break;
                                case "eafc_entry_gdzc":
                                    addAssetsCard(oldData);
                                    break;
                                case "eafc_entry_nb":
                                    addYear(oldData);
                                    break;
                                case "eafc_entry_bnb":
                                    addHalfYear(oldData);
                                    break;
                                case "eafc_entry_jb":
                                    addQuarter(oldData);
                                    break;
                                case "eafc_entry_yb":
                                    addMonth(oldData);
                                    break;
                                case "eafc_entry_dzd":
                                    addStatement(oldData);
                                    break;
                                case "eafc_entry_sw":
                                    addTax(oldData);
                                    break;
                                case "eafc_entry_ye":
                                    addReconciliation(oldData);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Every remaining field, including the old dates, is copied as is. The
                            // date range is then limited by the minimum date set after the loop.
                            this.getModel().setValue(prop.getName(), oldData.get(prop.getName()));    // 其他字段直接设值
                        }
                    }

                }
            }
        }

        Date oldEndDate = oldData.getDate("eafc_end_time");
        DateRangeEdit headFieldEdit = this.getView().getControl("eafc_daterangefield");
        // The renewal starts the day after the old end date, so an old end on the 10th gives a
        // start and minimum selectable date of the 11th. This keeps the new range from overlapping
        // the old one.
        Date startDate = DateUtils.addDay(oldEndDate, 1);
        headFieldEdit.setMinDate(startDate);

        return startDate;
    }

    private void showVolumeInFileList(int rowInde) {
        // 查看案卷
        String volumeId = (String) this.getModel().getValue("eafc_relation_fid2", rowInde);
        final String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
        // A volume opens only when the row has a related volume id and the borrow way is VAR_2.
        if (StringUtil.isNotBlank(volumeId)
                && EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
            getCachePageId(volumeId);
        }
    }

    /**
     * 用于卷内文件浏览，页面未缓存时打开案卷树页面
     *
     * @param volumeId 案卷id
     * @return 已缓存的子页面id
     */
    public String getCachePageId(String volumeId) {
        String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), volumeId);
        String batchNum = (String) this.getModel().getValue("eafc_borrow_no");
        String status = (String) this.getModel().getValue("billstatus");
        if (StringUtils.isBlank(pageId)) {
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("eafc_voucher_tree_dyform");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);

            // 查看借阅记录
            if (EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(status)) {
                lsp.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_HISTORY_VIEW");
                lsp.setCustomParam("CUS_BATCH_NUM", batchNum);
            } else {
                lsp.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_VIEW");
            }
            // In status VAR_1 or VAR_2, visiting volume lines is turned off in the child page.
            if (EafcAruseBorrowApplyConstant.Billstatus.VAR_1.getValue().equals(status)
                    || EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getValue().equals(status)) {
                lsp.setCustomParam("CUS_VOLUME_LINE_VISIT", Boolean.FALSE.toString());
            }
            String allowDownload = (String) this.getModel().getValue("eafc_allow_download");
            // Only the value "1" allows download; null or any other value passes "false".
            Boolean isDownload = "1".equals(allowDownload);
            lsp.setCustomParam("HAS_BATCH_VIEW_DOWNLOAD", isDownload.toString());
            // The volume id must be numeric, or parseLong throws. The blank check in the caller is
            // the only guard shown.
            lsp.setCustomParam("CUS_ID", Long.parseLong(volumeId));
            lsp.setStatus(OperationStatus.EDIT);

            lsp.getOpenStyle().setTargetKey("eafc_advconchildpanelap1");
            lsp.setShowTitle(false);
            lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
            lsp.setHasRight(true);
            this.putWaterMark(lsp);
            this.getView().showForm(lsp);
            // The cache is keyed by volume id, so showing the same volume again reuses the open
            // child page instead of opening a new one.
            PageUtils.putChildPageIdCache(this.getView(), lsp.getPageId(), volumeId);
        }
        // This returns the cached page id. When a new page is opened here, the value returned is
        // still the blank lookup result, not the new page's id.
        return pageId;
    }


    /**
     * 扩展工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys are routed by exact match or prefix, and unmatched keys are ignored.
        if (itemKey == null) {
            return;
        } else if (itemKey.startsWith("eafc_batchdown_")) {
            this.verityPermissionDo(itemKey);
        } else if ("eafc_add_cb".equals(itemKey)) {
            this.addCustomCbPage();
        } else if (itemKey.startsWith("eafc_batch_view_")) {
            this.batchView(itemKey);
        }
    }

    private void batchView(String itemKey) {
        if ("eafc_batch_view_file".equals(itemKey)) {
            EntryGrid fileEntity = this.getControl("eafc_entryentity");
            int[] selectRows = fileEntity.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // This check runs after the selected rows are read; the row read itself does not use
            // the data entity.
            if (dataEntity == null) {
                this.getView().showTipNotification("请先保存数据!");
                return;
            }
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选择调阅的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> {
                return (DynamicObject) (this.getModel().getEntryRowEntity("eafc_entryentity", item));

            }).collect(Collectors.toList());
            List<Object> business = Lists.newArrayList();
            business = selectDyObjs.stream().map(item -> {
                return item.get("eafc_business1.number");
            }).distinct().collect(Collectors.toList());
            // distinct is applied to category numbers, so rows from two categories, or rows where
            // one category is null, are rejected together.
            if (business.size() > 1) {
                this.getView().showTipNotification("请选择同一个分类的文件进行调阅!");
                return;
            }
            List<Object> pkIds = Lists.newArrayList();
            pkIds = selectDyObjs.stream().map(item -> {
                // Each selected row must hold a numeric file id, or parseLong throws.
                return Long.parseLong(item.getString("eafc_relation_fid1"));
            }).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCustomParam("voucherId", pkIds);
            this.getView().showForm(billShowParameter);
        } else if ("eafc_batch_view_cb".equals(itemKey)) {
            EntryGrid fileEntity = this.getControl("eafc_entry_cb");
            int[] selectRows = fileEntity.getSelectRows();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity == null) {
                this.getView().showTipNotification("请先保存数据!");
                return;
            }
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选择调阅的文件!");
                return;
            }
            List<DynamicObject> selectDyObjs = Arrays.stream(selectRows).mapToObj(item -> {
                return (DynamicObject) (this.getModel().getEntryRowEntity("eafc_entry_cb", item));

            }).collect(Collectors.toList());
            List<Object> pkIds = Lists.newArrayList();
            pkIds = selectDyObjs.stream().map(item -> {
                // The same numeric id rule applies to rows in the cb entry.
                return Long.parseLong(item.getString("eafc_relation_fid_cb"));
            }).collect(Collectors.toList());
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCustomParam("voucherId", pkIds);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * 保存或提交前，清空当前借阅方式不使用的分录，并记录原借阅单号
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {

            String borrowWay = (String) this.getModel().getValue("eafc_borrow_way");
            // Only one of the two entries survives a save or submit. Borrow way "1" clears the
            // volume entry, and any other value, including null, clears the file entry.
            this.getModel().deleteEntryData(
                    "1".equals(borrowWay) ?
                            "eafc_eafc_entryentity" :
                            "eafc_entryentity"
            );

            Object oldBorrowNo = this.getView().getFormShowParameter().getCustomParam("borrowNo");
            // When the form was opened without a borrowNo parameter, this writes null.
            this.getModel().setValue("originally_eafc_borrow_no", (String) oldBorrowNo);
        }
    }

    /**
     * 点击添加文件
     */
    private void openAddFilePage() {
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");// 标准多据列表ID
        lsp.setBillFormId("eafc_file_search_appraise");// 列表对应的单据ID
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        // 获取所属机构
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        // 增加过滤条件，排除业务分类编码为BGQC、JDYJS、XHQC、YJQC的文件
        QFilter qFilter = new QFilter("eafc_business.number", "not in", OTHER_LIST);
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        // The action id must match the callback handler name, or the selected files are not added.
        lsp.setCloseCallBack(new CloseCallBack(this, "addFileItem"));
        lsp.setShowTitle(true);
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    /**
     * 点击添加案卷
     */
    private void openAddVolumePage() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");// 标准多据列表ID
        lsp.setBillFormId("eafc_volume_layout");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("menu", "search");
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addVolumeItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    private void openAddVoucherPage() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");// 标准多据列表ID
        lsp.setBillFormId("eafc_voucher_retrieval");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addVoucherItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    private void openAddBillPage() {
        ReportShowParameter lsp = new ReportShowParameter();
        lsp.setFormId("eafc_fr_bill_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addBillItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    private void openAddInvoicePage() {
        ReportShowParameter lsp = new ReportShowParameter();
        lsp.setFormId("eafc_fr_invoice_report");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        lsp.setShowTitle(true);
        lsp.setCloseCallBack(new CloseCallBack(this, "addInvoiceItem"));
        DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
        if (arcOrg != null) {
            lsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
        }
        lsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", getView().getEntityId());
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }


    private void addFileItem(Object[] pkArray) {
        // 兼容字符串形式的主键
        pkArray = Arrays.stream(pkArray).map(pk -> {
            if (pk instanceof String) {
                pk = Long.parseLong((String) pk);
            }
            return pk;
        }).toArray();
        DynamicObject[] eafcFile = BusinessDataServiceHelper.load(pkArray,
                EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        // When no record is found, no entry rows are created.
        if (eafcFile == null || eafcFile.length == 0) {
            return;
        }
        // The returned row indexes follow the order of the loaded records. The counter i walks
        // both together, so every record fills exactly one new row.
        int[] index = this.getModel().batchCreateNewEntryRow("eafc_entryentity", eafcFile.length);
        StringBuilder tip = new StringBuilder();
        int i = 0;
        for (DynamicObject value : eafcFile) { // 分录添加数据
            this.getModel().setValue("eafc_archivenum1", value.get("eafc_archivenum"), index[i]);
            this.getModel().setValue("eafc_file_code1", value.get("eafc_file_code"), index[i]);
            this.getModel().setValue("eafc_file_sign1", value.get("eafc_file_sign"), index[i]);

            Date eafcPeriod = value.getDate("eafc_period");
            // The month is zero-padded after the year, so July shows as 07月.
            String period = DateUtils.formatDate(
                    eafcPeriod,
                    "yyyy年MM月"
            );
            this.getModel().setValue("eafc_period1", period, index[i]);
            this.getModel().setValue("eafc_encrypt_type1", value.get("eafc_encrypt_type"), index[i]);
            this.getModel().setValue("eafc_entity_status1", value.get("eafc_entity_status"), index[i]);
            this.getModel().setValue("eafc_file_way1", value.get("eafc_file_way"), index[i]);
            this.getModel().setValue("eafc_storage_period1", value.get("eafc_storage_period"), index[i]);
            this.getModel().setValue("eafc_open_log1", value.get("eafc_open_log"), index[i]);
            this.getModel().setValue("eafc_business1", value.get("eafc_business"), index[i]);

            // The related id is what renewal and batch viewing later read back from this row.
            this.getModel().setValue("eafc_relation_fid1", value.get("id"), index[i]);

            // 查询对应的货位，显示货位名称
            DynamicObject location = value.getDynamicObject("eafc_shelf_location_obj");
            // Without a shelf location, the location cell stays empty.
            if (null != location) {
                this.getModel().setValue("eafc_location_file", location.get("name"), index[i]);
            }
            i++;
        }

    }


}
