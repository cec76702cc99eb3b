// Stand-in for the host platform's DeleteServiceHelper: removes matching objects from the store (and H2).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    /** Deletes the objects that match and returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : BusinessDataServiceHelper.find(entityName, filters)) {
            n += DataStore.delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
