// Stand-in for the host platform: diagnostic logging, written to standard error only when the
// system property host.log is set.
package kd.epm.eb.common.utils.base;

import java.util.function.Supplier;

public class EpmLogUtils {

    public static void logWhenEnable(String sign, String name, Supplier<String> message) {
        if (System.getProperty("host.log") != null) {
            System.err.println("DEBUG " + sign + " " + name + ": " + message.get());
        }
    }
}
