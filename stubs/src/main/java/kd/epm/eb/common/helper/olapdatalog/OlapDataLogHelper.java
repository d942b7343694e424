// Stand-in for the host platform: the cube's data log.
package kd.epm.eb.common.helper.olapdatalog;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.membPerm.MemberItem;
public class OlapDataLogHelper {
    public static void checkReadPermission(Long modelId, Long datasetId, Map<String, MemberItem> memberMap) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public static void open(IFormView view, OpenDataLogPojo pojo) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
