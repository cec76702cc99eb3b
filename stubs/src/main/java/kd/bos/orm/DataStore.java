// Stand-in for the host platform's data storage: entities in memory, written through to H2 tables (see EntityMetadataCache).
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

/** Internal store behind the service helpers. Tests call {@link #reset()} to start empty. */
public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Connection connection;

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The map key of a pk: numbers and numeric text give the same Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk).trim();
        return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s;
    }

    /** Saves (inserts or replaces) an object: new ids for a pk of 0 and for new entry rows, seq by position. */
    public static synchronized void save(DynamicObject obj) {
        obj.set("id", DynamicObject.toLong(obj.getPkValue()) == 0L ? (Object) newId() : key(obj.getPkValue()));
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (DynamicObject.toLong(rows.get(i).getPkValue()) == 0L) {
                        rows.get(i).set("id", newId());
                    }
                    rows.get(i).set("seq", i + 1);
                }
            }
        }
        String entity = obj.getDataEntityType().getName();
        DynamicObject snapshot = obj.copyData();
        DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), snapshot);
        if (EntityMetadataCache.isStored(entity)) {
            writeTables(snapshot, false);
        }
    }

    /** A fresh copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject o = DATA.getOrDefault(entity, Map.of()).get(key(pk));
        return o == null ? null : o.copyData();
    }

    /** Fresh copies of all stored objects of the entity, in save order. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        DATA.getOrDefault(entity, Map.of()).values().forEach(o -> list.add(o.copyData()));
        return list;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        DynamicObject o = DATA.getOrDefault(entity, new LinkedHashMap<>()).remove(key(pk));
        if (o != null && EntityMetadataCache.isStored(entity)) {
            writeTables(o, true);
        }
        return o != null;
    }

    /** The object a reference id points to; an object holding just the id when it is not stored. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObject o = load(entity, id);
        if (o == null) {
            o = new DynamicObject(EntityMetadataCache.getMetadata(entity) != null
                    ? EntityMetadataCache.getDataEntityType(entity) : new DynamicObjectType(entity));
            o.set("id", key(id));
        }
        return o;
    }

    /** Empties the store and its H2 tables (for tests). */
    public static synchronized void reset() {
        DATA.clear();
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new KDException("H2 reset failed", e);
            }
            createTables();
        }
    }

    /** The H2 connection; on first use the tables of every stored entity in the metadata are created. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                // This named in-memory H2 database stays open while the JVM runs
                // (DB_CLOSE_DELAY=-1) and disappears when the JVM exits, so nothing saved in this
                // stub outlasts the process, unlike the platform's own database.
                connection = DriverManager.getConnection("jdbc:h2:mem:kdstore;DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new KDException("H2 unavailable", e);
            }
            createTables();
        }
        return connection;
    }

    private static void createTables() {
        for (String id : EntityMetadataCache.allIds()) {
            if (EntityMetadataCache.isStored(id)) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(id);
                createTable(type, null);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof EntryProp) {
                        createTable(((EntryProp) p).getDynamicCollectionItemPropertyType(), "FID BIGINT");
                    }
                }
            }
        }
    }

    /** Creates the table, or adds the missing columns when another type already shares the alias. */
    private static void createTable(DynamicObjectType type, String parentColumn) {
        String table = q(type.getAlias());
        execute("CREATE TABLE IF NOT EXISTS " + table + " (" + q(type.getProperty("id").getAlias()) + " BIGINT PRIMARY KEY"
                + (parentColumn == null ? "" : ", " + parentColumn) + ")", List.of());
        for (DynamicProperty p : columns(type)) {
            execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + q(p.getAlias()) + " " + sqlType(p), List.of());
        }
    }

    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && list.stream().noneMatch(c -> c.getAlias().equalsIgnoreCase(p.getAlias()))) {
                list.add((DynamicProperty) p);
            }
        }
        return list;
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getFieldType()) {
            case "pk": case "long": case "basedata": return "BIGINT";
            case "integer": return "INT";
            case "decimal": return "DECIMAL(38,10)";
            case "boolean": return "BOOLEAN";
            case "date": return "TIMESTAMP";
            default: return "VARCHAR";
        }
    }

    private static String q(String name) {
        return "\"" + name.toUpperCase() + "\"";
    }

    private static void writeTables(DynamicObject obj, boolean deleteOnly) {
        connection();
        DynamicObjectType type = obj.getDataEntityType();
        Object pk = obj.getPkValue();
        execute("DELETE FROM " + q(type.getAlias()) + " WHERE FID = ?", List.of(pk));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                execute("DELETE FROM " + q(rowType.getAlias()) + " WHERE FID = ?", List.of(pk));
                for (DynamicObject row : deleteOnly ? List.<DynamicObject>of() : obj.getDynamicObjectCollection(p.getName())) {
                    insert(rowType, row, pk);
                }
            }
        }
        if (!deleteOnly) {
            insert(type, obj, null);
        }
    }

    private static void insert(DynamicObjectType type, DynamicObject obj, Object parentId) {
        StringJoiner names = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        List<Object> params = new ArrayList<>();
        if (parentId != null) {
            names.add("FID");
            marks.add("?");
            params.add(parentId);
        }
        for (DynamicProperty p : columns(type)) {
            names.add(q(p.getAlias()));
            marks.add("?");
            Object v = obj.getRaw(p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if ("basedata".equals(p.getFieldType()) && v != null) {
                v = key(v);
            }
            params.add(v instanceof Date ? new Timestamp(((Date) v).getTime())
                    : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue()
                    : v == null || v instanceof Number || v instanceof Boolean || v instanceof String ? v : v.toString());
        }
        execute("INSERT INTO " + q(type.getAlias()) + " (" + names + ") VALUES (" + marks + ")", params);
    }

    private static void execute(String sql, List<Object> params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.execute();
        } catch (SQLException e) {
            throw new KDException("H2: " + e.getMessage() + " in " + sql, e);
        }
    }
}
