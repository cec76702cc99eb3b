// Stand-in for the host platform's data model of a form view: one data entity, values by field key, entry rows; a change fires the property events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;

/**
 * A field key names a header field or a field of one entry; an entry field without a row index means the entry's
 * current row. A text field takes the value's text. setValue of a value equal to the current one (a reference compared by id) does nothing; otherwise
 * beforePropertyChanged, the change, then propertyChanged (with one ChangeData) go to the view's plug-ins.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() { return data; }

    /** Replaces the data entity (a reload). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() { return EntityMetadataCache.getDataEntityType(data.getDataEntityType().getName()); }

    /** The entry holding the field, or null for a header (or unknown) key. */
    private String entryOf(String key) {
        DynamicObjectType type = data.getDataEntityType();
        if (type.getProperties().get(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties().get(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        DynamicObjectType type = entry == null ? data.getDataEntityType()
                : ((EntryProp) data.getDataEntityType().getProperty(entry)).getDynamicCollectionItemPropertyType();
        return type.getProperties().get(key);
    }

    @Override
    public Object getValue(String key) {
        if (data == null) {
            return null;
        }
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        return rowIndex < 0 || rowIndex >= getEntryRowCount(entry) ? null : getEntryRowEntity(entry, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            change(data, key, value, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            change(data, key, value, -1);
        } else {
            change(getEntryRowEntity(entry, rowIndex), key, value, rowIndex);
        }
    }

    private void change(DynamicObject target, String key, Object value, int rowIndex) {
        IDataEntityProperty property = getProperty(key);
        if (property == null) {
            throw new KDBizException("No field " + key + " in the metadata of " + data.getDataEntityType().getName());
        }
        if (value != null && property.getPropertyType() == String.class) {
            value = value.toString();
        }
        Object old = target.get(key);
        if (text(old).equals(text(value))) {
            return;
        }
        ChangeData change = new ChangeData(rowIndex, target, old, value);
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
        view.firePlugins(p -> p.beforePropertyChanged(args));
        target.set(key, value);
        change.setNewValue(target.get(key));
        view.firePlugins(p -> p.propertyChanged(args));
    }

    /** A value as comparable text: a reference by its id, null as "". */
    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        return v == null ? "" : v.toString();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) { return data.getDynamicObjectCollection(entryKey); }

    @Override
    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) { return getEntryEntity(entryKey).get(rowIndex); }

    /** The row last selected (default the first row; -1 when the entry is empty). */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) { currentRows.put(entryKey, rowIndex); }
}
