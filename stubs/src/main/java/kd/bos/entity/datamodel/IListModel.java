// Stand-in for the host platform's IListModel: the data behind a bill list.
package kd.bos.entity.datamodel;

import kd.bos.entity.list.QueryResult;

public interface IListModel {
    QueryResult getQueryResult();
}
