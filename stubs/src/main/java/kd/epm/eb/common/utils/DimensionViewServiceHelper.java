// Stand-in for the host platform: dimension views.
package kd.epm.eb.common.utils;
public class DimensionViewServiceHelper {
    public static boolean hasView(String dimensionNumber) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
