// Stand-in for the host platform: common helpers.
package kd.sdk.epm.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonServiceHelper {

    public static String getStackTraceStr(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
