package kd.bos.context;

/**
 * Stand-in for the platform: the request's context, with one current user.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return "1";
    }
}
