// Stand-in for the host platform's EntryGrid: the grid of an entry; rowClick/hyperLinkClick act as the user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final Set<HyperLinkClickListener> hyperListeners = new LinkedHashSet<>();
    private final Set<RowClickEventListener> rowListeners = new LinkedHashSet<>();
    private int[] selectRows = new int[0];
    private final Map<String, Object> columnProperties = new HashMap<>();

    public void addHyperClickListener(HyperLinkClickListener l) { hyperListeners.add(l); }

    public void addRowClickListener(RowClickEventListener l) { rowListeners.add(l); }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /** Sets a display property (e.g. "header") of a column. */
    public void setColumnProperty(String columnKey, String property, Object value) { columnProperties.put(columnKey + "." + property, value); }

    public Object getColumnProperty(String columnKey, String property) { return columnProperties.get(columnKey + "." + property); }

    public int[] getSelectRows() { return selectRows; }

    /** Selects one row, which also becomes the entry's current row. */
    public void selectRows(int row) { setSelectRows(row); }

    /** The user selects rows (the first becomes the current row). */
    public void setSelectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** The user clicks a row: it is selected and entryRowClick goes to the row-click listeners. */
    public void rowClick(int row) {
        setSelectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The user clicks the hyperlink cell of field on row: hyperLinkClick goes to the listeners. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
