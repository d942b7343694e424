// Stand-in for the host platform: text checks.
package kd.epm.eb.common.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
