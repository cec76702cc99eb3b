// Stand-in for the host platform's permission service: permissions come from an in-memory grant set, empty by default.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {
    /** Granted permissions, as keys made by {@link #key}. */
    public static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    public static String key(long userId, long orgId, String entityNum, String permItemId) {
        return userId + "/" + orgId + "/" + entityNum + "/" + permItemId;
    }

    /** Grants the user the permission item on the entity in the org. */
    public static void grant(long userId, long orgId, String entityNum, String permItemId) {
        GRANTS.add(key(userId, orgId, entityNum, permItemId));
    }

    /** 1 when granted, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return GRANTS.contains(key(userId, orgId, entityNum, permItemId)) ? 1 : 0;
    }
}
