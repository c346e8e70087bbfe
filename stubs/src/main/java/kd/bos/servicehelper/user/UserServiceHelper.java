package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform: the current user.
 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
