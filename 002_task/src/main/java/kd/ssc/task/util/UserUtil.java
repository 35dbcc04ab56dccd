/*
 * Reads the current user's ID from the current request context.
 */
package kd.ssc.task.util;

import kd.bos.context.RequestContext;

/**
 * 当前登录用户
 */
public class UserUtil {

    public static Long getUserID() {
        return RequestContext.get().getCurrUserId();
    }
}
