package kd.bos.db;

/**
 * Stand-in for the platform: the request's context as the database layer sees it (one tenant).
 */
public class RequestContextInfo {

    private static final RequestContextInfo CURRENT = new RequestContextInfo();

    public static RequestContextInfo get() {
        return CURRENT;
    }

    public String getTenantId() {
        return "default";
    }
}
