// Stands in for the platform's database route: every route goes to the one stand-in database.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
