/*
 * Hosts a tab container whose pages each embed a list of borrow management records filtered by
 * bill status. Selecting a tab either reuses the list already embedded there or opens a new one.
 * The new list's page id goes into the page cache under FORM_PAGEID_CACHE plus the tab key, so
 * later selections and refreshes can find it. The embedded lists report back through a close
 * callback, which can close this whole form.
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

public class BorrowManageTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {
    /**
     * Prefix of the page-cache keys; the full key is this prefix followed by a tab key, e.g.
     * borrow_page_id_cache followed by fpy_tabpageap1 for the overdue tab.
     */
    public static final String FORM_PAGEID_CACHE = "borrow_page_id_cache";

    // 单据状态映射
    public static final Map<String, String> TAB_STATUS_MAP = new HashMap<String, String>() {{
        // A tab key missing from this map yields null, which then goes into both the list filter
        // and the billstatus custom parameter.
        put("fpy_tabpageap",BorrowStatusEnum.APPROVED.getStatus());
        put("fpy_tabpageap1",BorrowStatusEnum.OVERDUE.getStatus());
        put("fpy_tabpageap2",BorrowStatusEnum.RETURNED.getStatus());
    }};

    /**
     * Always hands back a new, empty list, so no custom keys are added.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering on fpy_tabap is what makes tabSelected receive each tab switch.
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Looks up the list already embedded in this tab; on the first visit no page id is cached
        // and no view is found.
        String pageId = this.getView().getPageCache().get(BorrowManageTabFormPlugin.FORM_PAGEID_CACHE + tabKey);
        IFormView view = this.getView().getView(pageId);
        // An existing list is kept rather than opened again: the tab is activated and its list
        // refreshed.
        if(null != view){
            Tab tab = this.getControl("fpy_tabap");
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_borrow_manage");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // Using the tab key as target places the list inside the selected tab page.
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // 单据状态等于3或7
        if(BorrowStatusEnum.APPROVED.getStatus().equals(TAB_STATUS_MAP.get(tabKey))){
            // The approved tab also shows DUE records, so it matches both statuses; every other
            // tab matches only its single mapped status.
            listFilterParameter.setFilter(new QFilter("billstatus", "in", Arrays.asList(BorrowStatusEnum.APPROVED.getStatus(),BorrowStatusEnum.DUE.getStatus())));
        }else {
            listFilterParameter.setFilter(new QFilter("billstatus", "=", TAB_STATUS_MAP.get(tabKey)));
        }
        lsp.setListFilterParameter(listFilterParameter);

        // The mapped status is also passed to the list as the billstatus custom parameter.
        lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(tabKey));

        lsp.setCloseCallBack(new CloseCallBack(this, "borrowManageList"));
        getView().showForm(lsp);
        // Cached after showForm, so the next selection of this tab takes the reuse path above.
        getView().getPageCache().put(BorrowManageTabFormPlugin.FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        // The form opens on the approved tab.
        tab.activeTab("fpy_tabpageap");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Callbacks without return data are ignored; a returned string close shuts this whole tab
        // form.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        String returnData = (String) closedCallBackEvent.getReturnData();
        if(returnData.equals("close")) {
            this.getView().close();
        }
    }

    // 刷新当前tab
    private void refreshCurrentTab() {
        // Works on whichever tab is shown now; when its cached list view is gone, the list is
        // rebuilt in that same tab.
        String currentTab = ((Tab) this.getControl("fpy_tabap")).getCurrentTab();
        String pageId = this.getView().getPageCache().get(BorrowManageTabFormPlugin.FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if(null != view) {
            // updateView reloads the embedded list, and sendFormAction sends that child view's
            // pending changes to the client.
            view.updateView();
            getView().sendFormAction(view);
        }else {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("fpy_borrow_manage");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey(currentTab);
            lsp.setShowTitle(false);

            // The rebuilt list receives the mapped status only as the billstatus custom parameter.
            lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(currentTab));

            lsp.setCloseCallBack(new CloseCallBack(this, "borrowManageList"));
            getView().showForm(lsp);
            // Stores the new page id so the next selection or refresh finds this list.
            getView().getPageCache().put(BorrowManageTabFormPlugin.FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
        }
    }
}
