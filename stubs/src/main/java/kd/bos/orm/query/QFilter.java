// Stand-in for the host platform's QFilter: a filter on dotted property paths, evaluated on stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.property.EntryProp;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"and" | "or", QFilter}, applied left to right

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds to this filter (and returns it). */
    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Internal: true when every filter (null entries and a null array pass) holds for the object. */
    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.match(obj)) {
                return false;
            }
        }
        return true;
    }

    /** Internal: evaluates the filter; a path through an entry holds when some row holds. */
    public boolean match(DynamicObject obj) {
        List<Object> actual = new ArrayList<>();
        collect(obj, property, actual);
        boolean result = actual.stream().anyMatch(this::test);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).match(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, path, out);
            }
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        int dot = path.indexOf('.');
        if (dot > 0 && o.getDataEntityType().getProperty(path.substring(0, dot)) instanceof EntryProp) {
            collect(o.get(path.substring(0, dot)), path.substring(dot + 1), out);
        } else {
            out.add(o.get(path));
        }
    }

    private boolean test(Object a) {
        a = plain(a);
        switch (cp) {
            case "=": return eq(a, value);
            case "!=": case "<>": return !eq(a, value);
            case "in": return in(a);
            case "not in": return !in(a);
            // Unlike SQL LIKE, where only % and _ are wildcards, the pattern here becomes a Java
            // regex. Any other regex character in it keeps its regex meaning, and the whole text
            // must match, case-sensitively; for example, "ab%" becomes "ab.*" and matches "abc"
            // but not "xabc".
            case "like": return a != null && a.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case ">": return cmp(a, value) > 0;
            case ">=": return cmp(a, value) >= 0;
            case "<": return cmp(a, value) < 0;
            case "<=": return cmp(a, value) <= 0;
            default: throw new IllegalArgumentException("Unsupported operator " + cp);
        }
    }

    private boolean in(Object a) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.stream((long[]) value).boxed().toList() : List.of(value);
        return values.stream().anyMatch(v -> eq(a, v));
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(((String) v).trim()) : null;
    }

    private static boolean eq(Object a, Object b) {
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** Order of a and b; a missing value never passes (returns a value that fails every comparison sign). */
    private int cmp(Object a, Object b) {
        b = plain(b);
        if (a == null || b == null) {
            return cp.startsWith(">") ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        return x != null && y != null ? x.compareTo(y) : a.toString().compareTo(b.toString());
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        nests.forEach(n -> sb.append(' ').append(n[0]).append(' ').append(n[1]));
        return sb.toString();
    }
}
