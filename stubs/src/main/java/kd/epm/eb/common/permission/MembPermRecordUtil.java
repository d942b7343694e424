// Stand-in for the host platform: member permission records.
package kd.epm.eb.common.permission;
import java.util.Map;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
public class MembPermRecordUtil {
    public static Map<Long, DimMembPermRecord> readMainRecord(MainRecordSqlBuilder builder, Long dimensionId, Long viewId, String permType) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
