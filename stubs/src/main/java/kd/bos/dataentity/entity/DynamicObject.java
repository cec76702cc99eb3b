// Stand-in for the host platform's DynamicObject: a map-backed data entity typed by the metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An empty object of the type: pk 0, empty entries, zero numbers, "" texts. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initial((DynamicProperty) p));
        }
    }

    private Object initial(DynamicProperty p) {
        switch (p.getFieldType()) {
            case "pk": case "long": return 0L;
            case "integer": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return false;
            case "text": case "localetext": return "";
            case "entry": return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            default: return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Reads a property; dotted paths navigate references, "x_id" gives the id of reference x. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v != null && !(v instanceof DynamicObject) && type.getProperty(name) instanceof BasedataProp) {
                v = DataStore.reference(((BasedataProp) type.getProperty(name)).getBaseEntityId(), v);
                values.put(name, v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return null;
    }

    /** Sets a property; a reference may be set to an object or to its id (also through "x_id"). */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            if (head != null) {
                head.set(name.substring(dot + 1), value);
            }
            return;
        }
        String key = name;
        if (name.endsWith("_id") && !values.containsKey(name) && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            key = name.substring(0, name.length() - 3);
        }
        if (type.getProperty(key) instanceof BasedataProp && !(value instanceof DynamicObject)
                && (value == null || "".equals(value) || "0".equals(value.toString()))) {
            value = null;
        }
        if (value != null && !(value instanceof String) && type.getProperty(key) != null
                && "text".equals(type.getProperty(key).getFieldType())) {
            value = value.toString();
        }
        values.put(key, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Long value of a number, numeric text, reference (its id) or boolean; 0 when missing. */
    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v == null || v.toString().isBlank()) {
            return 0;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    /** Internal: a deep copy holding references as ids (how the store keeps and hands out data). */
    public DynamicObject copyData() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(e.getKey());
                if (rows == null) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                }
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copyData());
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    /** Internal: the raw stored value (a reference may still be its id). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
