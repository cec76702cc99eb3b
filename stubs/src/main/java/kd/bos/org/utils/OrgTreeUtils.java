// Stand-in for the host platform's org-tree display helpers.
package kd.bos.org.utils;

public class OrgTreeUtils {

    /** Node label format, one of "name", "number" and "number name": the stand-in shows names. */
    public static String getOrgTreeNodeFormat() {
        return "name";
    }

    public static String formatOrgTreeNodeName(String number, String name, String format) {
        switch (format) {
            case "number":
                return number;
            case "number name":
                return number + " " + name;
            default:
                return name;
        }
    }
}
