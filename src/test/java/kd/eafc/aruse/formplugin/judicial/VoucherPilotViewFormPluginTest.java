/*
 * Opens the pilot view with org id, book type id and period as custom params, selects each of its
 * seven tabs and then the first one again. Each tab must open exactly one report page in a new tab
 * targeted at itself, and each page must carry the three params. The download toolbar item must
 * leave the view open, while return must close it.
 */
package kd.eafc.aruse.formplugin.judicial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.report.ReportShowParameter;
import org.junit.jupiter.api.Test;

/** The pilot view (plain id eafc_voucher_pilot_view): one report page per tab, return closes. */
class VoucherPilotViewFormPluginTest {

    @Test
    void eachTabOpensItsReportOnceAndReturnCloses() {
        // Resets the form runtime so that pages opened earlier do not show up in getChildren.
        FormRuntime.reset();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eafc_voucher_pilot_view");
        // The org id goes in as the string "100" but is expected as 100L on each report, so it
        // arrives there as a Long.
        p.setCustomParam(VoucherPilotViewFormPlugin.PARAM_ORGID, "100");
        p.setCustomParam(VoucherPilotViewFormPlugin.PARAM_BOOKTYPEID, 5L);
        p.setCustomParam(VoucherPilotViewFormPlugin.PARAM_PERIOD, "2024-03");
        FormView view = FormRuntime.open(p);
        Tab tab = view.getControl(VoucherPilotViewFormPlugin.TABAP);
        for (int i = 1; i <= 7; i++) {
            tab.selectTab("eafc_tabpageap" + i);
        }
        // Selecting tab 1 a second time must not open another page; the list below still has seven
        // entries.
        tab.selectTab("eafc_tabpageap1");

        List<String> opened = view.getChildren().stream().map(c -> {
            FormShowParameter s = c.getFormShowParameter();
            assertTrue(s instanceof ReportShowParameter);
            assertEquals(ShowType.NewTabPage, s.getOpenStyle().getShowType());
            assertEquals(100L, (Long) s.getCustomParam("orgId"));
            assertEquals(5L, (Long) s.getCustomParam("bookTypeId"));
            assertEquals("2024-03", s.getCustomParam("periodStr"));
            // Key is target:formId:invoiceType; tab 6 opens eafc_bank_search with no invoice type,
            // which string concatenation renders as "null".
            return s.getOpenStyle().getTargetKey() + ":" + s.getFormId() + ":" + s.getCustomParam("invoiceType");
        }).collect(Collectors.toList());
        assertEquals(List.of("eafc_tabpageap1:eafc_fr_invoice_report:1", "eafc_tabpageap2:eafc_fr_invoice_report:25",
                "eafc_tabpageap3:eafc_fr_invoice_report:25", "eafc_tabpageap4:eafc_fr_invoice_report:9",
                "eafc_tabpageap5:eafc_fr_invoice_report:12", "eafc_tabpageap6:eafc_bank_search:null",
                "eafc_tabpageap7:eafc_fr_bank_statement:23"), opened);

        ((Toolbar) view.getControl("eafc_toolbarap")).itemClick("eafc_download_btn");
        // The download item must not close the view; only return does.
        assertFalse(view.isClosed());
        ((Toolbar) view.getControl("eafc_toolbarap")).itemClick("eafc_return_btn");
        assertTrue(view.isClosed());
    }
}
