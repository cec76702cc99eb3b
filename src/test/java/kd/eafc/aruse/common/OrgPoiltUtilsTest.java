/*
 * Builds an org tree in the default view schema and checks what OrgPoiltUtils reads from it. R has
 * children RC, RD and RF, and RC has a child RCG. queryOrgStruct keeps the enabled, unfrozen orgs,
 * keyed by their id as text, and caches them. getStructChild answers from that cache, so an org
 * stored later shows up only after queryOrgStruct is called again. initEafcOrg then fills a
 * TreeView with the archive orgs and their ancestors.
 */
package kd.eafc.aruse.common;

import static kd.eafc.aruse.TestStore.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.DataStore;
import kd.eafc.aruse.common.util.OrgPoiltUtils;
import org.junit.jupiter.api.Test;

/** The cached org structure, its child lookups and the archive-org tree set into a form's TreeView. */
class OrgPoiltUtilsTest {
    /**
     * Schema that org() puts each structure row under; the test sets it after the resets and
     * before any org is stored.
     */
    DynamicObject view;

    /** An org placed under the parent in the default view; returns the org's id. */
    long org(String name, Long parent, boolean enabled, boolean frozen) {
        DynamicObject org = save("bos_org", "number", name, "name", name, "enable", enabled);
        // The parent may be null for the root. isleaf is always false here, so no org is dropped
        // for being a leaf.
        save("bos_org_structure", "view", view, "org", org, "parent", parent, "longnumber", name, "isleaf", false,
                "isfreeze", frozen);
        return (Long) org.getPkValue();
    }

    @Test
    void structureIsCachedAndTheArchiveOrgsTreeKeepsTheirAncestors() {
        DataStore.reset();
        CacheFactory.reset();
        FormRuntime.reset();
        view = save("bos_org_viewschema", "number", "10", "treetype", "15", "isdefault", true);
        long root = org("R", null, true, false);
        long child = org("RC", root, true, false);
        long grandChild = org("RCG", child, true, false);
        // RD is disabled and RF is frozen, so neither appears among the keys checked below.
        org("RD", root, false, false);
        org("RF", root, true, true);

        assertEquals(Set.of(String.valueOf(root), String.valueOf(child), String.valueOf(grandChild)),
                OrgPoiltUtils.queryOrgStruct().keySet());
        assertEquals(Set.of(root, child, grandChild), OrgPoiltUtils.getStructChild(root, true));
        // The flag chooses the depth: true gives the whole subtree, false gives the org and its
        // direct children only. The id may be passed as a Long or as text.
        assertEquals(Set.of(root, child), OrgPoiltUtils.getStructChild(String.valueOf(root), false));
        // RE is stored after the structure was cached, so the next lookup still misses it until
        // queryOrgStruct reloads the cache.
        long later = org("RE", root, true, false);
        assertEquals(Set.of(root, child), OrgPoiltUtils.getStructChild(root, false));
        OrgPoiltUtils.queryOrgStruct();
        assertEquals(Set.of(root, child, later), OrgPoiltUtils.getStructChild(root, false));

        // Only the grandchild is an archive org, yet the tree holds a single root chain through
        // its ancestors, and the top node gets the focus.
        save("eafc_org", "eafc_orgfield", grandChild);
        FormView form = FormRuntime.open("eafc_test_org_tree");
        OrgPoiltUtils.initEafcOrg(form, "eafc_treeviewap");
        TreeView tree = form.getControl("eafc_treeviewap");
        TreeNode top = tree.getNodes().get(0);
        assertEquals(1, tree.getNodes().size());
        assertSame(top, tree.getFocusNode());
        assertEquals(String.valueOf(root), top.getId());
        TreeNode mid = top.getChildren().get(0);
        assertEquals(1, top.getChildren().size());
        assertEquals(String.valueOf(child), mid.getId());
        assertEquals(String.valueOf(grandChild), mid.getChildren().get(0).getId());
    }
}
