package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.formshow.BorrowApplyViewUtil;

/**
 * 档案借阅申请单表单插件
 */
public class BorrowApplyFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, HyperLinkClickListener {

	private void openAddSubledgerPage() {

		// 打开明细账报表选择页
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_subledger_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss styleCss = new StyleCss();
		// All three selection pages use the same modal size of 1200 by 800.
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);

		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// This action id sends the selection back through closedCallBack to addSubledgerItem.
		// Renaming either side alone makes the selection get dropped without notice.
		rsp.setCloseCallBack(new CloseCallBack(this, "addSubledgerItem"));

		DynamicObject arcOrg = ((DynamicObject) this.getModel().getValue("eafc_arcorg"));
		// The focus org is passed only when an archive org is filled in. Otherwise the page opens
		// without one.
		if (arcOrg != null) {
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
		rsp.setHasRight(true);
		this.getView().showForm(rsp);
	}

	private void openAddLedgerPage() {

		// 打开总账报表选择页
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_fr_ledger_report");
		rsp.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);

		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Must match the "addLedgerItem" case in closedCallBack.
		rsp.setCloseCallBack(new CloseCallBack(this, "addLedgerItem"));

		DynamicObject arcOrg = ((DynamicObject) this.getModel().getValue("eafc_arcorg"));
		if (arcOrg != null) {
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
		rsp.setHasRight(true);
		this.getView().showForm(rsp);
	}

	private void openAddBankPage() {

		// 打开银行档案查询页
		ReportShowParameter rsp = new ReportShowParameter();
		rsp.setFormId("eafc_bank_search");
		rsp.getOpenStyle().setShowType(ShowType.Modal);

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800");
		styleCss.setWidth("1200");
		rsp.getOpenStyle().setInlineStyleCss(styleCss);

		rsp.setCustomParam("selectdata", "selectdata");
		rsp.setCustomParam("parentViewId", this.getView().getPageId());
		rsp.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
		rsp.setShowTitle(true);
		// Must match the "addBankItem" case in closedCallBack.
		rsp.setCloseCallBack(new CloseCallBack(this, "addBankItem"));

		DynamicObject arcOrg = ((DynamicObject) this.getModel().getValue("eafc_arcorg"));
		if (arcOrg != null) {
			rsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrg.getLong("id"));
		}
		rsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", this.getView().getEntityId());
		rsp.setHasRight(true);
		this.getView().showForm(rsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A dialog closed without a selection returns null, so nothing is added and the action id
		// is not read.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		// Every selection page must return its primary keys as an Object array. Any other return
		// type fails this cast.
		Object[] pkArray = (Object[]) ((Object[]) closedCallBackEvent.getReturnData());
		// Each case must equal the action id given to a page's CloseCallBack, such as
		// "addBankItem" in openAddBankPage. An action id with no case is ignored.
		switch (actionId) {
			case "addFileItem":
				addFileItem(pkArray);
				break;
			case "addVolumeItem":
				addVolumeItem(pkArray);
				break;
			case "addVoucherItem":
				addVoucherItem(pkArray);
				break;
			// 单据
			case "addBillItem":
				addBillItem(pkArray);
				break;
			// 发票
			case "addInvoiceItem":
				addInvoiceItem(pkArray);
				break;
			case "addBankItem":
				addBankItem(pkArray);
				break;
			// 总账
			case "addLedgerItem":
				addLedgerItem(pkArray);
				break;
			// 明细账
			case "addSubledgerItem":
				addSubledgerItem(pkArray);
				break;
			case "addCashItem":
				addCashItem(pkArray);
				break;
			case "addBankDepositItem":
				addBankDepositItem(pkArray);
				break;
			// 固定资产卡片
			case "addAssetCardItem":
				addAssetCardItem(pkArray);
				break;
			// 年报
			case "addYearItem":
				addYearItem(pkArray);
				break;
			case "addHalfYearItem":
				addHalfYearItem(pkArray);
				break;
			// 季报
			case "addQuarterItem":
				addQuarterItem(pkArray);
				break;
			case "addMonthItem":
				addMonthItem(pkArray);
				break;
			case "addStatementItem":
				addStatementItem(pkArray);
				break;
			// 纳税申报表
			case "addTaxItem":
				addTaxItem(pkArray);
				break;
			// 银行余额调节表
			case "addReconciliationItem":
				addReconciliationItem(pkArray);
				break;
			// 扩展业务
			case "addCustomBusItem":
				addCustomBusItem(pkArray);
				break;
			default:
				break;
		}
	}

	/**
	 * 扩展业务
	 *
	 * @param pkArray
	 */
	private void addCustomBusItem(Object[] pkArray) {
		BorrowApplyViewUtil viewUtil = new BorrowApplyViewUtil(getModel(), getView());
		// Keys go to the helper exactly as the page returned them. Unlike the other add methods,
		// String keys are not converted to Long here.
		List<Object> pkList = Arrays.stream(pkArray).collect(Collectors.toList());
		viewUtil.fullCusEntryDataById(pkList);
	}


	/**
	 * 银行余额调节表
	 *
	 * @param pkArray
	 */
	private void addReconciliationItem(Object[] pkArray) {

		// String keys are parsed to Long before loading, so "1001" becomes 1001L. Other key types
		// pass through unchanged. A non-numeric string throws NumberFormatException.
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_reconciliatio"));
		// If none of the keys load, no rows are added and the id list field keeps its old value.
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		// Rows are created in one batch. index[i] is the row for the i-th loaded record, so i must
		// advance exactly once per record.
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_ye", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_ye", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_ye", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_ye", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_period_new_ye", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_biz_date_ye", value.get("eafc_biz_date"), index[i]);
			getModel().setValue("eafc_archivenum_ye", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_bank_account_name_ye", value.get("eafc_bank_account_name"), index[i]);
			getModel().setValue("eafc_bank_account_ye", value.get("eafc_bank_account"), index[i]);
			getModel().setValue("eafc_eafc_opening_bank_ye", value.get("eafc_opening_bank"), index[i]);
			getModel().setValue("eafc_journal_balance_ye", value.get("eafc_journal_balance"), index[i]);
			getModel().setValue("eafc_statement_balance_ye", value.get("eafc_statement_balance"), index[i]);
			getModel().setValue("eafc_business_balance_ye", value.get("eafc_business_balance"), index[i]);
			getModel().setValue("eafc_diff_balance_ye", value.get("eafc_diff_balance"), index[i]);
			getModel().setValue("eafc_currency_ye", value.get("eafc_currency"), index[i]);
			getModel().setValue("eafc_register_ye", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_ye", value.getDate("eafc_register_time"), index[i]);
			getModel().setValue("eafc_relation_fid_ye", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_reco", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			idList.append(value.get("id")).append(",");
			i++;
		}
		// Drops the trailing comma, so ids 101 and 102 give "101,102". The empty check above
		// guarantees at least one comma.
		idList.deleteCharAt(idList.lastIndexOf(","));
		// The field is replaced rather than appended to, so it holds only the ids from this latest
		// selection.
		getModel().setValue("eafc_relation_fid_lists", idList);
	}

	/**
	 * 纳税申报表
	 *
	 * @param pkArray
	 */
	private void addTaxItem(Object[] pkArray) {
		// Same String-to-Long key conversion as for reconciliation statements. A non-numeric
		// string throws here.
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_tax_declaration_src"));
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		// index[i] lines up with the i-th loaded tax record.
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_sw", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_sw", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_sw", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_sw", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_period_new_sw", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_archivenum_sw", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_type_sw", value.get("eafc_type"), index[i]);
			getModel().setValue("eafc_eafc_tax_limit_sw", value.get("eafc_eafc_tax_limit"), index[i]);
			getModel().setValue("eafc_tax_period_sw", value.get("eafc_tax_period"), index[i]);
			getModel().setValue("eafc_tax_type_sw", value.get("eafc_tax_type"), index[i]);
			getModel().setValue("eafc_paid_amount_sw", value.get("eafc_paid_amount"), index[i]);
			getModel().setValue("eafc_payable_amount_sw", value.get("eafc_payable_amount"), index[i]);
			getModel().setValue("eafc_owed_amount_sw", value.get("eafc_owed_amount"), index[i]);
			getModel().setValue("eafc_total_payable_amount", value.get("eafc_total_payable_amount"), index[i]);
			getModel().setValue("eafc_declarer_sw", value.get("eafc_declarer"), index[i]);
			getModel().setValue("eafc_declare_status_sw", value.get("eafc_declare_status"), index[i]);
			getModel().setValue("eafc_pay_status_sw", value.get("eafc_pay_status"), index[i]);
			getModel().setValue("eafc_pay_date_sw", value.getDate("eafc_pay_date"), index[i]);
			getModel().setValue("eafc_defer_pay_apply_sw", value.get("eafc_defer_pay_apply"), index[i]);
			getModel().setValue("eafc_tax_code_sw", value.get("eafc_tax_code"), index[i]);
			getModel().setValue("eafc_tax_name_sw", value.get("eafc_tax_name"), index[i]);
			getModel().setValue("eafc_voucherorgnumber_sw", value.get("eafc_voucherorgnumber"), index[i]);
			getModel().setValue("eafc_voucherorgname_sw", value.get("eafc_voucherorgname"), index[i]);
			getModel().setValue("eafc_business_date_sw", value.getDate("eafc_business_date"), index[i]);
			getModel().setValue("eafc_register_sw", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_sw", value.getDate("eafc_register_time"), index[i]);
			getModel().setValue("eafc_relation_fid_sw", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_tax", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			idList.append(value.get("id")).append(",");
			i++;
		}
		// Safe because at least one id was appended. For example, ids 7 and 8 give "7,8".
		idList.deleteCharAt(idList.lastIndexOf(","));
		// Overwrites any ids stored by an earlier selection of another archive type.
		getModel().setValue("eafc_relation_fid_lists", idList);
	}

	/**
	 * 对账单
	 *
	 * @param pkArray
	 */
	private void addStatementItem(Object[] pkArray) {
		// Same key conversion as the other add methods.
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_bank_statement"));
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		// index[i] lines up with the i-th loaded statement.
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_dzd", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_dzd", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_dzd", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_dzd", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_period_new_dzd", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_biz_date_dzd", value.getDate("eafc_biz_date"), index[i]);
			getModel().setValue("eafc_archivenum_dzd", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_bank_account_dzd", value.get("eafc_bank_account"), index[i]);
			getModel().setValue("eafc_account_name_dzd", value.get("eafc_account_name"), index[i]);
			getModel().setValue("eafc_debit_amount_dzd", value.get("eafc_debit_amount"), index[i]);
			getModel().setValue("eafc_credit_amount_dzd", value.get("eafc_credit_amount"), index[i]);
			getModel().setValue("eafc_credit_num_dzd", value.get("eafc_credit_num"), index[i]);
			getModel().setValue("eafc_currency_dzd", value.get("eafc_currency"), index[i]);
			getModel().setValue("eafc_register_dzd", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_dzd", value.getDate("eafc_register_time"), index[i]);
			getModel().setValue("eafc_relation_fid_dzd", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_stateme", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			idList.append(value.get("id")).append(",");
			i++;
		}
		// Removes only the final comma. The loop ran at least once.
		idList.deleteCharAt(idList.lastIndexOf(","));
		// Holds only this selection's statement ids.
		getModel().setValue("eafc_relation_fid_lists", idList);
	}

	/**
	 * 财务月报
	 *
	 * @param pkArray
	 */
	private void addMonthItem(Object[] pkArray) {
		// Same key conversion as the other add methods.
		pkArray = Arrays.stream(pkArray).map(pk -> {
			if (pk instanceof String) {
				pk = Long.parseLong((String) pk);
			}
			return pk;
		}).toArray();
		DynamicObject[] eafcVolume = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("eafc_report_month"));
		if (eafcVolume == null || eafcVolume.length == 0) {
			return;
		}
		StringBuilder idList = new StringBuilder();
		// index[i] lines up with the i-th loaded month report.
		int[] index = getModel().batchCreateNewEntryRow("eafc_entry_yb", eafcVolume.length);
		int i = 0;
		for (DynamicObject value : eafcVolume) {
			getModel().setValue("eafc_arcorg_yb", value.get("eafc_arcorg"), index[i]);
			getModel().setValue("eafc_org_yb", value.get("org"), index[i]);
			getModel().setValue("eafc_book_type_yb", value.get("eafc_book_type"), index[i]);
			getModel().setValue("eafc_year_yb", value.get("eafc_year"), index[i]);
			getModel().setValue("eafc_period_new_yb", value.get("eafc_period_new"), index[i]);
			getModel().setValue("eafc_archivenum_yb", value.get("eafc_archivenum"), index[i]);
			getModel().setValue("eafc_type_yb", value.get("eafc_type"), index[i]);
			getModel().setValue("eafc_voucherorgnumber_yb", value.get("eafc_voucherorgnumber"), index[i]);
			getModel().setValue("eafc_voucherorgname_yb", value.get("eafc_voucherorgname"), index[i]);
			getModel().setValue("eafc_currency_yb", value.get("eafc_currency"), index[i]);
			getModel().setValue("eafc_register_yb", value.get("eafc_register"), index[i]);
			getModel().setValue("eafc_register_time_yb", value.getDate("eafc_register_time"), index[i]);
			getModel().setValue("eafc_relation_fid_yb", value.get("id"), index[i]);
			// 查询档案保存的位置
			DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(value.get("id"), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
			if (null != baseBill) {
				DynamicObject location = baseBill.getDynamicObject("eafc_shelf_location_obj");
				if (null != location) {
					getModel().setValue("eafc_location_month", location.get("name"), index[i]);
				}
			}
			// 判断档案可不可在线查看和借阅
			if (!"1".equals(value.get("eafc_entity_status"))) {
				getModel().setValue("item_eafc_borrow_type", "2");

			}
			idList.append(value.get("id")).append(",");
			i++;
		}
		// Removes only the final comma. The loop ran at least once.
		idList.deleteCharAt(idList.lastIndexOf(","));
		// Holds only this selection's month report ids.
		getModel().setValue("eafc_relation_fid_lists", idList);
	}


}
