package kd.eafc.aruse.formplugin.borrow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

public class BorrowApplyFormPlugin  extends AbstractCommonFormPlugin implements RowClickEventListener,
		HyperLinkClickListener {


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) { // NOSONAR
			case "eafc_borrow_user":
				// A new borrower invalidates the contact details of the previous one, so
				// organisation, department, phone and email are blanked; they are only refilled
				// when eafc_select_borrow_user is chosen.
				getModel().setValue("eafc_borrow_org", "");
				getModel().setValue("eafc_borrow_dept", "");
				getModel().setValue("eafc_borrow_phone", "");
				getModel().setValue("eafc_borrow_email", "");
				break;
			case "eafc_select_borrow_user":
				// Only the first change in the set is read. A cleared selection (null) leaves the
				// borrower fields as they are.
				DynamicObject user = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if(user != null){
					setUserInfo(user.getLong("id"));
				}
				break;
			case "eafc_borrow_reason_type":
				String type = (String) e.getChangeSet()[0].getNewValue();
				getView().setVisible("10".equals(type), "eafc_borrow_reason");
				((FieldEdit)getView().getControl("eafc_borrow_reason")).setMustInput("10".equals(type));
				IDataEntityProperty borrowReason = getModel().getProperty("eafc_borrow_reason");
				((FieldProp) borrowReason).setMustInput("10".equals(type));
				break;
			case "eafc_select_dept":
				DynamicObject dept = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if(dept != null){
					// Only the department name is copied into eafc_borrow_dept; clearing the
					// selection leaves the previous name in place.
					getModel().setValue("eafc_borrow_dept",dept.get("name"));
				}
				break;
			case "eafc_borrow_way":
				// The panel is re-evaluated first, then the volume, file and box entries are
				// emptied, because rows picked under the previous borrow way no longer apply.
				codeShowForm();
				getModel().deleteEntryData("eafc_entryentity");  //案卷
				getModel().deleteEntryData("eafc_eafc_entryentity");   //文件
				getModel().deleteEntryData("eafc_entry_cb");  //盒
				break;
			case "eafc_borrow_way_type":
				codeShowForm();
				// Only the box entry depends on the category's mapping, so the volume and file
				// entries are kept.
				getModel().deleteEntryData("eafc_entry_cb");
				break;
			case "billno":
				// eafc_borrow_no mirrors billno; it is copied here on edit and again after save so
				// both paths keep them equal.
				getModel().setValue("eafc_borrow_no",getModel().getValue("billno"));
				break;
			case "eafc_arcorg":
				// Selected rows belong to the previous archive organisation, so all three entries
				// are emptied.
				getModel().deleteEntryData("eafc_entryentity");
				getModel().deleteEntryData("eafc_eafc_entryentity");
				getModel().deleteEntryData("eafc_entry_cb");
				break;
			default:
				break;
		}
	}

	/**
	 * Only submit looks at the operation result; the add* cases open their selection page whatever
	 * the result.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		switch (operateKey){  // NOSONAR
		//添加凭证
			case "addvoucher":
				openAddVoucherPage();
				break;
			//添加账单
			case "addbill":
				openAddBillPage();
				break;
			//添加发票
			case "addinvoice":
				openAddInvoicePage();
				break;
			//添加文件
			case "addfile":
				openAddFilePage();
				break;
			//添加案卷
			case "addvolume":
				openAddVolumePage();
				break;
			//银行对账单
			case "addbank":
				openAddBankPage();
				break;
			case "submit":
				OperationResult operationResult = args.getOperationResult();
				// The page is refreshed only after a successful submit, so a failed submit keeps
				// the user's unsaved edits on screen.
				if(operationResult.isSuccess()){
					//提交成功后再刷新当前页面
					this.getView().invokeOperation("refresh");
				}
				break;
			case "save":
				String billno = (String)this.getModel().getValue("billno");
				getModel().setValue("eafc_borrow_no",getModel().getValue("billno"));
				break;
			//添加明细账
			case "addledger":
				openAddLedgerPage();
				break;
			//明细账-部门
			case "addsubledger":
				openAddSubledgerPage();
				break;
			//出纳账
			case "addcash":
				openAddCasePage();
				break;
			//银行存款
			case "addbankdeposit":
				openAddBankDepositPage();
				break;
			//固定资产卡片
			case "addassetscard":
				openAddAssetsCardPage();
				break;
			//年报
			case "addyear":
				openAddYearPage();
				break;
			//半年报
			case "addhalfyear":
				openAddHalfYearPage();
				break;
			//季报
			case "addquarter":
				openAddQuarterPage();
				break;
			//月报
			case "addmonth":
				openAddMonthPage();
				break;
			//银行对账单
			case "addstatement":
				addStatementPage();
				break;
			//纳税申报
			case "addtax":
				addTaxPage();
				break;
			//银行存款余额调节表
			case "addreconciliation":
				addReconciliationPage();
				break;
			default:
				break;
		}
	}


	/**
	 * Shows the box panel and its mapped fields only for borrow way "3" with a category that has a
	 * mapping record carrying at least one row; otherwise the category is cleared with a tip. With
	 * no category selected nothing changes, not even panel visibility.
	 */
	private void codeShowForm(){
		//操作类型
		String borrowWay = (String) getModel().getValue("eafc_borrow_way");
		//分类
		DynamicObject borrowWayType = (DynamicObject) getModel().getValue("eafc_borrow_way_type");
		if(borrowWayType == null){
			return;
		}
		long busId = borrowWayType.getLong("id");
		String busNum = borrowWayType.getString("number");
		BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(getModel(),getView());
		//操作类型是实体档案
		if("3".equals(borrowWay) ){
			//查找映射表 看当前分类是否在配置表中配置了相关信息
			DynamicObject[] aruBorrowDyObjs = BusinessDataServiceHelper.load("fpy_aru_borrow_fieldrel",
					"id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity.id,entryentity.modifierfield,entryentity.modifydatefield,entryentity.fpy_src_fieldname,entryentity.fpy_tar_fieldname,entryentity.fpy_src_fieldnum,entryentity.fpy_tar_fieldnum,entryentity.fpy_tar_colname,fpy_business_type"
					,  new QFilter[]{new QFilter("fpy_business_type.id","=",busId)});
			if(aruBorrowDyObjs.length == 0 ){
				getView().showTipNotification("当前分类没配置映射表 ,请配置");
				// Clearing the category fires propertyChanged for eafc_borrow_way_type again; that
				// pass clears the box entry and re-enters this method, which stops at the null
				// check above, so the box panel keeps whatever visibility it had.
				getModel().setValue("eafc_borrow_way_type",null);
				return;
			}else if(aruBorrowDyObjs.length > 0 ){
				// When several mapping records match the category, only the first one returned
				// drives the field layout.
				DynamicObject aruBorrowDyObj = aruBorrowDyObjs[0];
				DynamicObjectCollection objectCollection = aruBorrowDyObj.getDynamicObjectCollection("entryentity");
				if(objectCollection.isEmpty()){
					getView().showTipNotification("当前分类的配置表没有配置映射关系 ,请配置");
					getModel().setValue("eafc_borrow_way_type",null);
					return;
				}
				getView().setVisible(true,"eafc_flexpanelap_cb");
				viewUtil.customFieldVisible(objectCollection);
			}
		}else {
			// Every borrow way other than "3" hides the box panel, even when a category is set.
			getView().setVisible(false,"eafc_flexpanelap_cb");
		}
	}



	/**
	 * 按所选分类配置的布局报表打开选择页面
	 */
	private void addCustomCbPage() {
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg == null){
			this.getView().showTipNotification("请选择归档组织");
			return;
		}

		DynamicObject busDtoObj =  (DynamicObject) this.getModel().getValue("eafc_borrow_way_type");
		if(busDtoObj == null){
			this.getView().showTipNotification("请选择分类");
			return;
		}
		String busDtoNum = busDtoObj.getString("number");
		// A category number absent from the business type cache is treated as a hard error and
		// aborts with an exception rather than a tip.
		BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busDtoNum);
		if(businessTypeDto == null ){
			throw new KDBizException("没有找到三级分类");
		}
		String formId = businessTypeDto.getLayoutReport();
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId(formId);
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addCustomBusItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addCustomBusItem"));
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * All selection pages follow one pattern: a modal 1200x800 report that receives this page id
	 * as parentViewId, the bill status, the archive organisation id when one is set, and this
	 * entity as the permission entity. The chosen rows come back through the close callback under
	 * the action id given here, so that id must stay in step with the handler.
	 */
	private void addReconciliationPage() {
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_bank_reconciliation");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addReconciliationItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addReconciliationItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		// Without an archive organisation the report opens with no focus organisation instead of
		// being blocked.
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	private void addTaxPage() {
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_tax_declaration_repo");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addTaxItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addTaxItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 添加银行对账单页面
	 */
	private void addStatementPage(){
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_bank_statement");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addStatementItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addStatementItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * 月报
	 */
	private void openAddMonthPage(){
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_month_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addMonthItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addMonthItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 季报
	 */
	private void openAddQuarterPage(){
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_quarter_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addQuarterItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addQuarterItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * 半年报
	 */
	private void openAddHalfYearPage(){
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_half_year_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addHalfYearItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addHalfYearItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}



	/**
	 * 年报
	 */
	private void openAddYearPage(){
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_year_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addYearItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addYearItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}


	/**
	 * 固定资产卡片页面
	 */
	private void openAddAssetsCardPage() {
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_assetscard_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addAssetCardItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addAssetCardItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 银行存款日记账
	 */
	private void openAddBankDepositPage(){
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_bankdeposit");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addBankDepositItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addBankDepositItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

	/**
	 * 出纳账页面
	 */
	private void openAddCasePage() {
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_cash_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);
		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Results return under action id addCashItem.
		rsp.setCloseCallBack(new CloseCallBack(this, "addCashItem"));
		DynamicObject arcOrg = (DynamicObject) this.getModel().getValue("eafc_arcorg");
		if(arcOrg != null){
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG",arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY",getView().getEntityId());
		rsp.setHasRight(true);
		getView().showForm(rsp);
	}

}
