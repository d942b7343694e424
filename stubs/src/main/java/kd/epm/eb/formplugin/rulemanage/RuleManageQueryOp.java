// Stand-in for the host platform: rule manager rows.
package kd.epm.eb.formplugin.rulemanage;
import java.util.List;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
public class RuleManageQueryOp {
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(List<Long> ruleIds) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
