package kd.bos.db;

/**
 * Stand-in for the platform: a database route. Every route leads to the stand-in's one database.
 */
public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
