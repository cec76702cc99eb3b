// Stand-in for the host platform's ORM: existence checks on the stored data.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public interface ORM {
    static ORM create() {
        return QueryServiceHelper::exists;
    }

    boolean exists(String entityName, QFilter[] filters);
}
