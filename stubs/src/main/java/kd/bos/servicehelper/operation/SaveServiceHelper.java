// Stand-in for the host platform's SaveServiceHelper: writes objects to the in-memory store (and H2).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    /** Saves the objects (new ids for new objects and rows) and returns them. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            DataStore.save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
