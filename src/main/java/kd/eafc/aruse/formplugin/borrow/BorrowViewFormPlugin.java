/*
 * Read-only view of a borrowed archive set that is usable only during its loan window and opens
 * voucher details from a grid link. After binding, it closes itself when the current time lies
 * outside the start and end times. A click on a file code link in the entry grid opens that row's
 * related voucher in a new main tab.
 */
package kd.eafc.aruse.formplugin.borrow;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;

/**
 * @description:  借阅档案查看
 **/
public class BorrowViewFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        // Registration is skipped when the form has no eafc_entryentity control.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Date startTime = (Date)this.getModel().getValue ("eafc_start_time");
        Date endTime = (Date)this.getModel().getValue ("eafc_end_time");
        Date now = new Date();
        // Both ends are inclusive: at exactly the start or end instant the form stays open.
        if(now.before(startTime)||now.after(endTime)){
            this.getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
	    // The link event source is treated as a report list, and the clicked row is read from its
	    // report model.
	    ReportList reportList = (ReportList) evt.getSource();
	    DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        switch(fieldName){
            case "eafc_file_code1":
            	String relationFid = rowData.getString("eafc_relation_fid1");
    			FormShowParameter billShowParameter = new FormShowParameter();
    			billShowParameter.setFormId("eafc_voucher_details");
    			billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    			billShowParameter.setStatus(OperationStatus.VIEW);
    			// voucherId is passed as a one-element list holding the row's eafc_relation_fid1.
    			billShowParameter.setCustomParam("voucherId", Arrays.asList(relationFid));
    			this.getView().showForm(billShowParameter);

                break;
            default:
                break;
        }
    }

}
