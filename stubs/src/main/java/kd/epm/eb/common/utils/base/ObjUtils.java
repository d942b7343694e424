// Stand-in for the host platform: null-tolerant value helpers.
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.convert.Convert;

public class ObjUtils {

    public static boolean nullOrZero(Object value) {
        Long number = Convert.toLong(value);
        return number == null || number == 0L;
    }

    public static boolean notNullOrZero(Object value) {
        return !nullOrZero(value);
    }

    public static Long getLong(Object value) {
        return Convert.toLong(value);
    }

    public static String getString(Object value) {
        return Convert.toStr(value);
    }
}
