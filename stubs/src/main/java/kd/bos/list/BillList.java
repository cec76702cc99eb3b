// Stand-in for the host platform's BillList: the grid of a list view; keeps the row items hidden, cell values and styles set.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;

public class BillList extends Control {
    private final Set<AfterBindDataListener> listeners = new LinkedHashSet<>();
    private final Map<Integer, List<String>> hiddenItems = new HashMap<>();
    private final Map<String, Object> cellValues = new HashMap<>();
    private final Map<String, CellStyle> cellStyles = new HashMap<>();

    public void addAfterBindDataListener(AfterBindDataListener l) { listeners.add(l); }

    public IListModel getListModel() {
        return () -> new QueryResult(view instanceof ListView ? ((ListView) view).getRows() : new DynamicObjectCollection());
    }

    public void hideOperateItems(String operationColumnKey, int rowIndex, List<String> itemKeys) {
        hiddenItems.computeIfAbsent(rowIndex, k -> new ArrayList<>()).addAll(itemKeys);
    }

    public void setCellFieldValue(String fieldKey, int rowIndex, Object value) { cellValues.put(fieldKey + "#" + rowIndex, value); }

    public void setCellStyle(List<CellStyle> styles) { styles.forEach(s -> cellStyles.put(s.getFieldKey() + "#" + s.getRow(), s)); }

    /** The operation items hidden on a row. */
    public List<String> getHiddenOperateItems(int rowIndex) { return hiddenItems.getOrDefault(rowIndex, List.of()); }

    /** The value set into a cell, or null. */
    public Object getCellFieldValue(String fieldKey, int rowIndex) { return cellValues.get(fieldKey + "#" + rowIndex); }

    /** The style set on a cell, or null. */
    public CellStyle getCellStyle(String fieldKey, int rowIndex) { return cellStyles.get(fieldKey + "#" + rowIndex); }

    /** The rows were bound: afterBindData goes to the listeners (what they set before is cleared). */
    public void fireAfterBindData() {
        hiddenItems.clear();
        cellValues.clear();
        cellStyles.clear();
        AfterBindDataEvent e = new AfterBindDataEvent(this);
        new ArrayList<>(listeners).forEach(l -> l.afterBindData(e));
    }
}
