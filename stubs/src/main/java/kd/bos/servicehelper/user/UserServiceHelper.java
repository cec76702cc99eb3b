// Stand-in for the host platform's user service, answered from the request context and the stored bos_user records.
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** Ids of the orgs (bos_org) in the user's department entry rows (bos_user entry "entryentity", field "dpt"). */
    public static List<Long> getOrgsUserJoin(long userId) {
        return QueryServiceHelper.query("bos_user", "entryentity.dpt.id dptid", new QFilter("id", "=", userId).toArray())
                .stream().map(row -> row.get("dptid")).filter(Objects::nonNull)
                .map(id -> Long.parseLong(id.toString())).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }
}
