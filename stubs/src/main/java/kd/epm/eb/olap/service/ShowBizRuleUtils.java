// Stand-in for the host platform: business rules shown on report cells.
package kd.epm.eb.olap.service;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
public class ShowBizRuleUtils {
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long modelId, Long datasetId) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public static List<CellPojo> trans(List<Object[]> rows) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
