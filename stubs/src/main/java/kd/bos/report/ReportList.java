// Stand-in for the host platform's ReportList: a report grid; its rows are the model's entry rows of the same key.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    public IReportListModel getReportModel() {
        return row -> view.getModel().getEntryRowEntity(key, row);
    }
}
