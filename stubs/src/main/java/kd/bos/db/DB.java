// Stand-in for the host platform's DB: runs parameterised SQL on the store's H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public class DB {
    /**
     * Ignores the route and runs on the one DataStore connection; the platform chooses the
     * database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (DataStore.class) {
            try (PreparedStatement ps = DataStore.connection().prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object p = params[i];
                    ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (KDException e) {
                throw e;
            } catch (Exception e) {
                throw new KDException("DB.query failed: " + e.getMessage(), e);
            }
        }
    }
}
