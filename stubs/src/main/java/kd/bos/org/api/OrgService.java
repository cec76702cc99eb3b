// Stand-in for the host platform's org service, answered from the stored org structure (bos_org_structure).
package kd.bos.org.api;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgService implements IOrgService {

    /** The root is the structure row of the view (view.number) that has no parent. */
    public Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_org_structure", "org,parent,longnumber,isleaf",
                new QFilter("view.number", "=", param.getOrgViewNumber()).toArray())) {
            DynamicObject org = row.getDynamicObject("org");
            if (row.getDynamicObject("parent") == null && org != null) {
                Map<String, Object> node = new HashMap<>();
                node.put("id", org.getLong("id"));
                node.put("parentid", 0L);
                node.put("number", org.getString("number"));
                node.put("text", OrgTreeUtils.formatOrgTreeNodeName(org.getString("number"), org.getString("name"),
                        OrgTreeUtils.getOrgTreeNodeFormat()));
                node.put("longnumber", row.getString("longnumber"));
                node.put("isleaf", row.getBoolean("isleaf"));
                return node;
            }
        }
        return null;
    }
}
