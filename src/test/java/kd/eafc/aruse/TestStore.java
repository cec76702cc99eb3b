package kd.eafc.aruse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test helpers shared by the tests: storing records and selecting rows of a list. */
public final class TestStore {

    private TestStore() {
    }

    /** Stores a new record of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static void select(ListView list, DynamicObject... selected) {
        list.setSelectedRows(Arrays.stream(selected).map(DynamicObject::getPkValue).toArray());
    }

    public static List<Object> shown(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
