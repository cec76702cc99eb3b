// Stand-in for the host platform's org-unit service.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    /** Org structure rows are sorted by their long number, so parents come before their children. */
    public static String getOrgStructureSortFields() {
        return "longnumber";
    }
}
