// Stand-in for the host platform's ListFilterParameter: the filter a list applies to its rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    public List<QFilter> getQFilters() { return qFilters; }
}
