/*
 * A view that holds a tab container and fills each tab page with a report or form when that tab is
 * selected. The org, book type and period it receives as custom parameters are passed on to every
 * page it opens, along with an invoice type chosen by tab key. Each opened page's id is cached
 * under its tab key through PageUtils, so selecting the tab again reuses that page instead of
 * opening it twice. The toolbar's return button closes the view.
 */
package kd.eafc.aruse.formplugin.judicial;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.eafc.common.util.PageUtils;

/**
 * 凭证试点查看界面
 */
public class VoucherPilotViewFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Custom-parameter keys that the caller of this view must supply; openTabPage reads all three.
     */
    public static final String PARAM_ORGID= "PARAM_ORGID";
    public static final String PARAM_BOOKTYPEID= "PARAM_BOOKTYPEID";
    public static final String PARAM_PERIOD= "PARAM_PERIOD";
    /**
     * Key of the tab container, used both to register the selection listener and to activate the
     * first page.
     */
    public static final String TABAP = "eafc_tabap";//页签容器

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化参数条件
        getQueryFilter();
        //激活第一个页签，并且加载页签内容
        Tab tab = this.getControl(TABAP);
        // eafc_tabpageap1 maps to the invoice report with invoiceType "1".
        tab.activeTab("eafc_tabpageap1");
    }

    private void getQueryFilter(){
        FormShowParameter formParameter=this.getView().getFormShowParameter();
        String periodStr = (String)formParameter.getCustomParam(PARAM_PERIOD);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //Tab选择事件
        Tab tabap = (Tab)this.getControl(TABAP);
        tabap.addTabSelectListener(this);

        Toolbar toolbarap = (Toolbar)this.getControl("eafc_toolbarap");
        toolbarap.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        String formId = getTabFormId(tabKey);
        //加载页签加载页面内容
        openTabPage(tabKey);
    }


    //页面及内容初始化
    private void openTabPage(String tabKey) {
        FormShowParameter formParameter=this.getView().getFormShowParameter();

        // The value is turned into text and then parsed, so a numeric value of any type works,
        // e.g. 100 gives "100" and then 100L; a missing value becomes "null" and the parse throws
        // NumberFormatException.
        Long orgId =  Long.parseLong( formParameter.getCustomParam(PARAM_ORGID)+"");
        // Unlike orgId, this is a direct cast, so the stored value must be a Long or null.
        Long bookTypeId = (Long) formParameter.getCustomParam(PARAM_BOOKTYPEID);
        String periodStr = (String) formParameter.getCustomParam(PARAM_PERIOD);

        //获取tab页签所对应的报表formId
        String formId = getTabFormId(tabKey);
        //先根据页签key获取对应子页面，如果存在直接返回
        IFormView view = PageUtils.getChildView(getView(),tabKey);
        // A page already cached for this tab is kept as is, so later changes to the parameters do
        // not reach it.
        if(view !=null){
            return;
        }
        FormShowParameter rsp = null ;
        // These three form ids are opened as reports; any other id gets a plain form parameter.
        if("eafc_fr_invoice_report".equals(formId)|| "eafc_bank_search".equals(formId)|| "eafc_fr_bank_statement".equals(formId) ){
            rsp = new ReportShowParameter();
        }else{
            rsp = new FormShowParameter();
        }
        rsp.setFormId(formId);
        rsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        // NewTabPage with the tab key as target embeds the opened page inside that tab rather than
        // in a separate window.
        rsp.getOpenStyle().setTargetKey(tabKey);
        rsp.setShowFullScreen(true);
        rsp.setShowTitle(false);

        //传参到页面
        Map<String, Object> param = Maps.newHashMap();
        param.put("orgId",orgId);
        param.put("bookTypeId",bookTypeId);
        param.put("periodStr",periodStr);

        //根据不同的tabId传递不同的参数
        initParam(tabKey, param);

        //设置自定义参数并打开页面
        rsp.setCustomParams(param);
        getView().showForm(rsp);
        // Records the page id against the tab key so that PageUtils.getChildView finds this page
        // on the next selection.
        PageUtils.putChildPageIdCache(getView(),rsp.getPageId(),tabKey);
    }

    private void initParam(String tabKey, Map<String, Object> param) {
        // Tabs 1 to 5 all open the same invoice report and differ only by this value; tabs 2 and 3
        // pass the same "25". Unlisted keys add no invoice type.
        if("eafc_tabpageap1".equals(tabKey)){
            param.put("invoiceType","1");
        }else if("eafc_tabpageap2".equals(tabKey)){
            param.put("invoiceType","25");

        }else if("eafc_tabpageap3".equals(tabKey)){
            param.put("invoiceType","25");

        }else if("eafc_tabpageap4".equals(tabKey)){
            param.put("invoiceType","9");

        }else if("eafc_tabpageap5".equals(tabKey)){
            param.put("invoiceType","12");

        }else if("eafc_tabpageap6".equals(tabKey)){
            //银行查询页签不传发票类型
        }else if("eafc_tabpageap7".equals(tabKey)){
            param.put("invoiceType","23");
        }
    }

    //页签和报表对应
    private String getTabFormId(String tabKey) {
        // An unlisted tab key falls through to default and returns this empty id.
        String formId = "";
        switch (tabKey){
            case "eafc_tabpageap1":
                formId = "eafc_fr_invoice_report";
                break;
            case "eafc_tabpageap2":
                formId = "eafc_fr_invoice_report";
                break;
            case "eafc_tabpageap3":
                formId = "eafc_fr_invoice_report";
                break;
            case "eafc_tabpageap4":
                formId = "eafc_fr_invoice_report";
                break;
            case "eafc_tabpageap5":
                formId = "eafc_fr_invoice_report";
                break;
            case "eafc_tabpageap6":
                formId = "eafc_bank_search";
                break;
            case "eafc_tabpageap7":
                formId = "eafc_fr_bank_statement";
                break;
            default:
                break;
        }
        return formId;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Switching on a String throws NullPointerException if the item key is null.
        switch (itemKey) {
            case "eafc_return_btn":
                getView().close();
                break;
            case "eafc_download_btn":
                break;
        }
    }

}
