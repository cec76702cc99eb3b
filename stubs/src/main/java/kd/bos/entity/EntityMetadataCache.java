// Stand-in for the host platform's EntityMetadataCache: builds entity types from metadata/<id>.json on the classpath.
package kd.bos.entity;

/*
 * Metadata: metadata/<id>.json on the classpath (or in the folder the system property "kd.metadata.dir" names).
 * H2 naming rule (tables the store writes through on every save and delete, read by DB.query):
 * - entity table = the metadata "alias" (default: the entity id); pk column FID (the "id" property);
 * - header field column = the field "alias" (default: the field key); a basedata column holds the referenced id (BIGINT);
 * - entry table = the entry "alias" (default: <entity table>_<entry key>), columns FENTRYID (row id, pk), FID (parent
 *   id), FSEQ (row seq) and the entry's field columns named as above;
 * - types that share a table alias share the table (it gets the union of their columns);
 * - identifiers are created upper case, so SQL may write them unquoted in any case;
 * - tables exist for every entity with fields or entries whose "store" is not false.
 */

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            JSONObject json = getMetadata(entityName);
            if (json == null) {
                throw new KDBizException("No metadata for " + entityName);
            }
            type = build(json);
            TYPES.put(entityName, type);
        }
        return type;
    }

    /** Internal: the metadata JSON of an entity or form, or null when there is none. */
    public static JSONObject getMetadata(String id) {
        JSONObject json = JSONS.get(id);
        if (json != null) {
            return json;
        }
        try {
            String dir = System.getProperty("kd.metadata.dir");
            File file = dir == null ? null : new File(dir, id + ".json");
            InputStream in = file != null && file.exists() ? Files.newInputStream(file.toPath())
                    : Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + id + ".json");
            if (in == null) {
                return null;
            }
            try (in) {
                json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            }
        } catch (Exception e) {
            throw new KDBizException("Bad metadata " + id + ": " + e.getMessage());
        }
        JSONS.put(id, json);
        return json;
    }

    /** Internal: true when the entity keeps its data in the store (and has tables). */
    public static boolean isStored(String id) {
        JSONObject json = getMetadata(id);
        return json != null && (json.containsKey("store") ? json.getBooleanValue("store")
                : json.containsKey("fields") || json.containsKey("entries"));
    }

    /** Internal: the ids of all metadata files on the classpath and in the metadata folder. */
    public static Set<String> allIds() {
        Set<String> ids = new TreeSet<>();
        try {
            String dir = System.getProperty("kd.metadata.dir");
            File[] files = dir == null ? null : new File(dir).listFiles();
            for (File f : files == null ? new File[0] : files) {
                ids.add(f.getName());
            }
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] names = new File(url.toURI()).list();
                    ids.addAll(java.util.Arrays.asList(names == null ? new String[0] : names));
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("metadata/")) {
                            ids.add(n.substring(9));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException("Cannot list metadata: " + e.getMessage());
        }
        ids.removeIf(n -> !n.endsWith(".json"));
        Set<String> result = new TreeSet<>();
        ids.forEach(n -> result.add(n.substring(0, n.length() - 5)));
        return result;
    }

    private static MainEntityType build(JSONObject json) {
        String id = json.getString("id");
        MainEntityType type = new MainEntityType(id);
        type.setAlias(json.getString("alias") == null ? id : json.getString("alias"));
        type.setDisplayName(json.getString("name"));
        type.setDBRouteKey(json.getString("dbRoute"));
        type.setAppId(json.getString("appId"));
        addFields(type, "fid", json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                EntityType itemType = new EntityType(key);
                itemType.setAlias(entry.getString("alias") == null ? type.getAlias() + "_" + key : entry.getString("alias"));
                itemType.setDBRouteKey(type.getDBRouteKey());
                itemType.setDisplayName(entry.getString("name"));
                addFields(itemType, "fentryid", entry.getJSONObject("fields"));
                itemType.addProperty(new DynamicProperty("seq", "fseq", null, Integer.class, "integer"));
                type.addProperty(new EntryProp(key, entry.getString("name"), itemType));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, String pkAlias, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", pkAlias, null, Long.class, "pk"));
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            JSONObject f = fields.getJSONObject(key);
            String kind = f.getString("type") == null ? "text" : f.getString("type");
            String alias = f.getString("alias") == null ? key : f.getString("alias");
            if ("basedata".equals(kind)) {
                type.addProperty(new BasedataProp(key, alias, f.getString("name"), f.getString("ref")));
                continue;
            }
            Class<?> cls;
            switch (kind) {
                case "date": cls = Date.class; break;
                case "integer": cls = Integer.class; break;
                case "long": cls = Long.class; break;
                case "decimal": cls = BigDecimal.class; break;
                case "boolean": cls = Boolean.class; break;
                case "localetext": cls = ILocaleString.class; break;
                default: cls = String.class;
            }
            type.addProperty(new FieldProp(key, alias, f.getString("name"), cls, kind));
        }
    }
}
