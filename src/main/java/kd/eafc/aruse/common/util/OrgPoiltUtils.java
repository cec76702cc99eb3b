/*
 * Builds the organization structure as maps from node id string to TreeNode, caches them, and
 * fills form tree controls from them. queryOrgStruct loads rows from bos_org_structure and
 * converts each through genTreeNodeMap and genTree. It then caches the node map and a
 * parent-to-children id map under separate keys. getOrgStruct and getChildIdMap read those entries
 * and rebuild both on a miss, and getStructChild walks the child map. queryEafcOrgStruct reduces
 * the full tree to the orgs listed in eafc_org plus their ancestors, under its own cache key, and
 * setTreeView links the nodes and loads them into a TreeView.
 */
package kd.eafc.aruse.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.eafc.aruse.common.utils.CacheHelper;

import org.apache.commons.lang.StringUtils;

public class OrgPoiltUtils {
    private static final Log log = LogFactory.getLog(OrgPoiltUtils.class);
    private static final String ORG_STRUCT_CACHE = "poilt_org_struct";
    private static final String ORG_STRUCT_CHILD_ID_CACHE = "poilt_org_struct_child_id_cache";
    private static final String EAFC_ORG_STRUCT_CACHE = "poilt_eafc_org_struct";

    /**
     * 获取组织架构的缓存
     */
    public static Map<String, TreeNode> getOrgStruct() {
        // A blank entry triggers a database rebuild, which also refreshes the child-id entry.
        String orgStruct = CacheHelper.get(ORG_STRUCT_CACHE);
        if (StringUtils.isBlank(orgStruct)) {
            return queryOrgStruct();
        }
        return jsonToTreeNodeMap(orgStruct);
    }

    /**
     * The cached JSON maps parent id strings to arrays of child ids, and both sides are converted
     * to Long. For example {"1":[2,3]} becomes {1L:[2L,3L]}.
     */
    public static Map<Long, List<Long>> getChildIdMap() {
        String childIds = CacheHelper.get(ORG_STRUCT_CHILD_ID_CACHE);
        if (StringUtils.isBlank(childIds)) {
            // queryOrgStruct writes this key as a side effect, so it is read again afterwards
            // rather than taken from the returned tree map.
            queryOrgStruct();
            childIds = CacheHelper.get(ORG_STRUCT_CHILD_ID_CACHE);
        }
        Map<Long, List<Long>> childIdsMap = Maps.newHashMap();
        JSONObject json = JSONObject.parseObject(childIds, JSONObject.class);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            JSONArray ids = (JSONArray) entry.getValue();
            // Parsed JSON numbers may be Integer or Long, so toString followed by parseLong gives
            // a uniform Long.
            List<Long> idList = ids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
            childIdsMap.put(Long.parseLong(entry.getKey()), idList);
        }
        return childIdsMap;

    }

    /**
     * 查询组织架构，转换成treeNode
     */
    public static Map<String, TreeNode> queryOrgStruct() {
        Map<String, TreeNode> treeMap = Maps.newHashMap();
        // Keeps only the default view of tree type "15", enabled orgs and unfrozen rows, in the
        // platform's structure sort order.
        QFilter viewFilter = new QFilter("view.treetype", QCP.equals, "15");
        viewFilter = viewFilter.and(new QFilter("view.isdefault", "=", Boolean.TRUE));
        QFilter orgEnableFilter = new QFilter("org.enable", QCP.equals, Boolean.TRUE);
        viewFilter = viewFilter.and(orgEnableFilter);
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.FALSE);
        viewFilter = viewFilter.and(freezeFilter);
        String sortFields = OrgUnitServiceHelper.getOrgStructureSortFields();
        QFilter[] filters = new QFilter[]{viewFilter};
        DynamicObject[] orgStructCol = BusinessDataServiceHelper.load("bos_org_structure", getTreeNodeFields(), filters, sortFields);
        JSONObject childIds = new JSONObject();
        for (DynamicObject org : orgStructCol) {
            Map<String, Object> genTreeNodeMap = genTreeNodeMap(org);
            TreeNode genTreeNode = genTree(genTreeNodeMap);
            // putIfAbsent keeps the first row seen for an org id, but every row still appends its
            // id to its parent's list.
            treeMap.putIfAbsent(genTreeNode.getId(), genTreeNode);
            // Top-level rows have parent id "0", because genTreeNodeMap stores 0L and genTree
            // converts it with String.valueOf, so they are grouped under key "0".
            String pId = genTreeNode.getParentid();
            JSONArray childId = childIds.getJSONArray(pId);
            if (childId == null) {
                childId = new JSONArray();
                childIds.put(pId, childId);
            }
            childId.add(genTreeNode.getId());
        }
        // Both entries get the same 600 timeout, and the node map is stored as TreeNode JSON that
        // jsonToTreeNodeMap reads back.
        CacheHelper.put(ORG_STRUCT_CACHE, JSONObject.toJSONString(treeMap), 600);
        CacheHelper.put(ORG_STRUCT_CHILD_ID_CACHE, childIds.toJSONString(), 600);
        return treeMap;
    }

    public static String getTreeNodeFields() {
        // These are the columns genTreeNodeMap reads: org with its name and number, parent,
        // longnumber and isleaf.
        String selectFields = "view,org,org.name name,org.number number,parent,level,longnumber,isleaf,isfreeze,isctrlunit";
        return selectFields;
    }

    public static void initEafcOrg(IFormView view, String eafcTreeName) {
        // Passing false lets a cached reduced tree be reused.
        Map<String, TreeNode> treeMap = queryEafcOrgStruct(Boolean.FALSE);
        setTreeView(view, eafcTreeName, treeMap);
    }

    /**
     * The id may be any object whose toString parses as a long.
     */
    public static Set<Long> getStructChild(Object id, boolean includeChild) {
        Map<Long, List<Long>> childIdMap = getChildIdMap();
        return getStructChild(Long.parseLong(id.toString()), childIdMap, includeChild);
    }

    /**
     * The result always contains the id itself. Without includeChild only direct children are
     * added; with it the method recurses and relies on the map having no cycles. For {1:[2,3],
     * 2:[4]}, id 1 gives {1,2,3} without includeChild and {1,2,3,4} with it.
     */
    public static Set<Long> getStructChild(Long id, Map<Long, List<Long>> childIdMap, boolean includeChild) {
        Set<Long> ids = Sets.newHashSet(id);
        List<Long> childIds = childIdMap.get(id);
        if (!CollectionUtils.isEmpty(childIds)) {
            ids.addAll(childIds);
            if (includeChild) {
                for (Long childId : childIds) {
                    ids.addAll(getStructChild(childId, childIdMap, true));
                }
            }
        }
        return ids;
    }

    public static Map<String, TreeNode> queryEafcOrgStruct(boolean queryDb) {
        String orgStruct = CacheHelper.get(EAFC_ORG_STRUCT_CACHE);
        // queryDb true forces a rebuild even when a cached value exists.
        if (queryDb || StringUtils.isBlank(orgStruct)) {
            // A null filter loads every eafc_org row, and eafc_orgfield_id holds each row's org
            // id.
            Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache("eafc_org", "eafc_orgfield", null);
            Collection<DynamicObject> allOrg = allOrgMap.values();
            List<Long> allOrgId = allOrg.stream().map(v -> v.getLong("eafc_orgfield_id")).collect(Collectors.toList());
            // This may itself rebuild the full tree from the database.
            Map<String, TreeNode> treeMap = getOrgStruct();
            Map<String, TreeNode> rightMap = Maps.newHashMap();
            for (int i = 0; i < allOrgId.size(); i++) {
                TreeNode oldNode = treeMap.get(allOrgId.get(i).toString());
                // 从该组织向上逐级复制到根节点
                while (oldNode != null) {
                    // The copy has no children, so the cached full-tree node's child list is not
                    // carried over. The walk ends when a parent id is missing from the map, such
                    // as "0" for top-level nodes.
                    TreeNode newNode = copyNode(oldNode);
                    // Shared ancestors are copied once per descendant, but putIfAbsent keeps only
                    // the first copy. For orgs 5 and 6 under 2 under 1, the map ends with 5, 2, 1
                    // and 6.
                    rightMap.putIfAbsent(newNode.getId(), newNode);
                    String pId = newNode.getParentid();
                    oldNode = treeMap.get(pId);
                }
            }
            CacheHelper.put(EAFC_ORG_STRUCT_CACHE, JSONObject.toJSONString(rightMap), 600);
            return rightMap;
        }
        return jsonToTreeNodeMap(orgStruct);
    }

    /**
     * json转换成 treemap
     *
     * @param orgStruct
     */
    public static Map<String, TreeNode> jsonToTreeNodeMap(String orgStruct) {
        Map<String, TreeNode> treeMap = Maps.newHashMap();
        // The JSON must be an object whose keys are node ids and whose values are TreeNode
        // objects.
        JSONObject json = JSONObject.parseObject(orgStruct, JSONObject.class);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            TreeNode node = JSONObject.toJavaObject((JSONObject) entry.getValue(), TreeNode.class);
            treeMap.put(entry.getKey(), node);
        }
        log.info("组织id：{}", treeMap.keySet());
        return treeMap;
    }


    public static void setTreeView(IFormView view, String treeName, Map<String, TreeNode> treeMap) {
        //组织根节点
        TreeNode root = rootNode();
        //把树节点组装成树
        for (Map.Entry<String, TreeNode> entry : treeMap.entrySet()) {
            String pId = entry.getValue().getParentid();
            // Nodes whose parent is not in the map stay unattached and reach the control only if
            // one of them is the root.
            TreeNode treeNode = treeMap.get(pId);
            if (treeNode != null) {
                treeNode.addChild(entry.getValue());
            }
        }
        // The platform root for view "10" is used as it appears in the map, with its linked
        // children. If it is absent, the bare root node is shown with no children from the map.
        TreeNode rootOrg = treeMap.get(root.getId());
        if (rootOrg == null) {
            rootOrg = root;
        }
        // The parent id is cleared so the control treats this node as the top level.
        rootOrg.setParentid("");

        TreeView tree = view.getControl(treeName);
        // Existing nodes are removed first, so each call replaces the tree contents.
        tree.deleteAllNodes();
        tree.addNode(rootOrg);
        tree.focusNode(rootOrg);
    }


    public static TreeNode rootNode(){
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("10");
        Map<String,Object> rootNodeMap = getTreeRootNodeMapById(param);
        // This default node is always replaced by one of the two branches below.
        TreeNode root = new TreeNode() ;
        if(rootNodeMap != null) {
            root = genTree(rootNodeMap);
        } else {
            // The fallback is a fixed placeholder node, used when the service returns no root map.
            root = new TreeNode("","0","全部");
        }
        return root;
    }
    public static Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        return orgService.getTreeRootNodeMapById(param);
    }

    /**
     * 复制 treeNode
     *
     * @param oldNode
     */
    public static TreeNode copyNode(TreeNode oldNode) {
        // Only id, parent, text and long number are copied, and the copy is marked opened.
        TreeNode newNode = new TreeNode();
        newNode.setId(oldNode.getId());
        newNode.setParentid(oldNode.getParentid());
        newNode.setText(oldNode.getText());
        newNode.setLongNumber(oldNode.getLongNumber());
        newNode.setIsOpened(true);
        return newNode;
    }

    public static TreeNode genTree(Map<String, Object> info) {
        TreeNode node = new TreeNode();
        // String.valueOf turns a missing key into the text "null". For example, id 100L becomes
        // "100".
        node.setId(String.valueOf(info.get("id")));
        node.setParentid(String.valueOf(info.get("parentid")));
        node.setText(String.valueOf(info.get("text")));
        node.setLongNumber(String.valueOf(info.get("longnumber")));
        Object isLeaf = info.get("isleaf");
        // Only a node explicitly flagged non-leaf gets an empty child list; leaves and nodes
        // without the flag keep none.
        if (isLeaf != null && !(Boolean) isLeaf) {
            node.setChildren(Lists.newArrayList());
        }
        node.setIsOpened(true);
        return node;
    }

    public static Map<String, Object> genTreeNodeMap(DynamicObject structureObj) {
        return genTreeNodeMap(structureObj, OrgTreeUtils.getOrgTreeNodeFormat());
    }

    public static Map<String, Object> genTreeNodeMap(DynamicObject structureObj, String orgTreeNodeFormat) {
        Map<String, Object> node = Maps.newHashMap();
        // A null row yields an empty map, which genTree would turn into "null" strings.
        if (Objects.isNull(structureObj)) {
            return node;
        }
        DynamicObject orgObj = structureObj.getDynamicObject("org");
        String number = "";
        String name = "";
        if (orgObj == null) {
            // With no org, the id becomes 0L, and the number and name stay empty.
            node.put("id", 0L);
            node.put("number", "");
        } else {
            number = orgObj.getString("number");
            name = orgObj.getString("name");
            node.put("id", orgObj.getLong("id"));
            node.put("number", number);
        }
        node.put("name", name);
        // 按照规则显示组织名称(只显示名称，显示编号和编号与名称)
        node.put("text", OrgTreeUtils.formatOrgTreeNodeName(number, name, orgTreeNodeFormat));
        DynamicObject parentObj = structureObj.getDynamicObject("parent");
        if (parentObj == null) {
            // Rows with no parent point to 0L, which genTree later turns into the "0" key.
            node.put("parentid", 0L);
        } else {
            node.put("parentid", parentObj.getLong("id"));
        }
        node.put("longnumber", structureObj.getString("longnumber"));
        node.put("isleaf", structureObj.getBoolean("isleaf"));
        return node;
    }
}
