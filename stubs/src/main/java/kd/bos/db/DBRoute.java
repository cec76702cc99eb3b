// Stand-in for the host platform's DBRoute: names a database route (the stand-in has one H2 database).
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
