// Stand-in for the host platform: exception helpers.
package kd.epm.eb.common.utils.base;

import kd.bos.exception.KDBizException;

public class ThrowableUtils {

    public static String getMessageString(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        return throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getName();
    }

    /** Throws the given throwable, wrapped in a business exception unless it is unchecked; nothing when null. */
    public static void throwException(String sign, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        throw new KDBizException(getMessageString(throwable));
    }
}
