// Stand-in for the host platform: id checks; null and 0 are no id.
package kd.epm.eb.common.utils;

public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }
}
