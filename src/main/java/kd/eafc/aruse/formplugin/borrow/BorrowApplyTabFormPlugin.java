/*
 * Hosts borrow-application lists as tabs. Choosing a tab opens a bos_list of
 * eafc_aruse_borrow_apply inside that tab, filtered by the tab's mapped status. The child page id
 * is stored in the page cache under FORM_PAGEID_CACHE plus the tab key. Choosing the tab again
 * reuses the cached child page and refreshes it instead of reopening it. When a child list closes
 * and returns "close", this form closes too.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.aruse.common.enuz.BorrowStatusEnum;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * description: 借阅申请页签列表插件
 */
public class BorrowApplyTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {
    /**
     * Prefix for page-cache keys. The tab key is appended, giving one child page id per tab, for
     * example borrow_apply_page_id_cache plus fpy_tabpageap1.
     */
    public static final String FORM_PAGEID_CACHE = "borrow_apply_page_id_cache";
    /**
     * Maps each tab page key to the status it lists. A tab key not in the map yields null.
     */
    public static final Map<String ,String> TAB_STATUS_MAP=new HashMap<String, String>(){
        {
            put("fpy_tabpageap", BorrowStatusEnum.UNSUBMIT.getStatus());
            put("fpy_tabpageap1", BorrowStatusEnum.PENDING_APPROVAL.getStatus());
            put("fpy_tabpageap2", BorrowStatusEnum.APPROVED.getStatus());
        }
    };

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening for tab selection is what triggers loading each tab's list.
        Tab tab = getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();

        //获取子页面view
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        // If a page id is cached and its view still exists, the tab is activated and refreshed
        // rather than opened again.
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            Tab tab = getControl("fpy_tabap");
            tab.activeTab(tabKey);
            this.refreshCurrentTab();
            return;
        }

        //加载列表
        ListShowParameter lsp=new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_aruse_borrow_apply");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(tabKey);
        //去除显示标题
        lsp.setShowTitle(false);
        //设置列表基础过滤条件，用于页签区分
        ListFilterParameter listFilterParameter=new ListFilterParameter();
        //list为数组,适用于in语句
        if(BorrowStatusEnum.APPROVED.getStatus().equals(TAB_STATUS_MAP.get(tabKey))){
            // The approved tab matches APPROVED and DUE; every other tab matches its one mapped
            // status.
            listFilterParameter.setFilter(new QFilter("billstatus", "in", Arrays.asList(BorrowStatusEnum.APPROVED.getStatus(), BorrowStatusEnum.DUE.getStatus())));
        }else {
            // For example, fpy_tabpageap1 lists only bills equal to PENDING_APPROVAL.
            listFilterParameter.setFilter(new QFilter("billstatus","=",TAB_STATUS_MAP.get(tabKey)));
        }
        lsp.setListFilterParameter(listFilterParameter);
        // Passes the tab's status so the list plugin's afterCreateNewData can hide buttons for
        // that tab.
        lsp.setCustomParam("billstatus",TAB_STATUS_MAP.get(tabKey));
        //设置回调插件
        lsp.setCloseCallBack(new CloseCallBack(this, "borrowApplyList"));
        this.getView().showForm(lsp);
        //将页面标识保存在页面缓存中
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());

    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = getControl("fpy_tabap");
        // The unsubmitted tab is made active before binding.
        tab.activeTab("fpy_tabpageap");
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only a non-null string return equal to "close" closes this form. The list sends that
        // value from beforeClosed.
        if(closedCallBackEvent.getReturnData()==null){
            return;
        }
        String returnData = (String) closedCallBackEvent.getReturnData();
        if(returnData.equals("close")){
            this.getView().close();
        }
    }

    /**
     * 刷新当前页签
     */
    private void refreshCurrentTab(){
        // Refreshes the child list of the current tab if its view exists, by updating the view and
        // sending its actions to the client.
        String currentTab = ((Tab) getControl("fpy_tabap")).getCurrentTab();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            view.updateView();
            this.getView().sendFormAction(view);
            return;
        }
        // If the child view is gone, the list is reopened in the current tab. No
        // ListFilterParameter is set here; only the billstatus custom parameter is passed.
        ListShowParameter lsp=new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_aruse_borrow_apply");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(currentTab);
        //去除显示标题
        lsp.setShowTitle(false);
        lsp.setCustomParam("billstatus",TAB_STATUS_MAP.get(currentTab));
        //设置回调插件
        lsp.setCloseCallBack(new CloseCallBack(this, "borrowApplyList"));
        this.getView().showForm(lsp);
        //将页面标识保存在页面缓存中
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }
}
