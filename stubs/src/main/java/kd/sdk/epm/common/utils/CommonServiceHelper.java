// Stand-in for the host platform: common helpers.
package kd.sdk.epm.common.utils;
public class CommonServiceHelper {
    public static String getStackTraceStr(Throwable throwable) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
