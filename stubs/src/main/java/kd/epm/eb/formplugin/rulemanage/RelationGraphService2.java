// Stand-in for the host platform: the relation graph of report processes.
package kd.epm.eb.formplugin.rulemanage;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
public class RelationGraphService2 {
    public static List<ReportProcessPojo> getMatchedReportProcessPojoList(ReportOrTaskPojo pojo, Map<String, String> dimensionAndMemberNumberMap) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
