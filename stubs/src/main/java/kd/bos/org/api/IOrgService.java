// Stand-in for the host platform's org service interface.
package kd.bos.org.api;

import java.util.Map;
import kd.bos.org.model.OrgTreeParam;

public interface IOrgService {
    /** The root of the param's org view as a tree-node map (id, parentid, text, number, longnumber, isleaf), or null. */
    Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param);
}
