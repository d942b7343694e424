// Stand-in for the host platform: member permissions of the current user.
package kd.epm.eb.common.cache;
import java.util.Set;
import kd.epm.eb.common.permission.enums.DimMembPermType;
public class DimMembPermHelper {
    public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long busModelId, Long viewId, DimMembPermType permType, boolean includeParent) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
