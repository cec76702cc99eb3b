// Stand-in for the host platform's coding-rule service: rules are an in-memory set of entity ids, empty by default.
package kd.bos.servicehelper.coderule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    /** Entity ids that have a coding rule. */
    public static final Set<String> RULES = ConcurrentHashMap.newKeySet();

    public static boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        return RULES.contains(entityName);
    }
}
