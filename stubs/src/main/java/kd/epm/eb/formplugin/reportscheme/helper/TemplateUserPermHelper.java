// Stand-in for the host platform: template permissions.
package kd.epm.eb.formplugin.reportscheme.helper;
import java.util.Set;
public class TemplateUserPermHelper {
    public static Set<Long> getHasPermTemplateIdSet(Long modelId) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
