// Stand-in for the host platform: the plug-in of a report page.
package kd.epm.eb.spread.baseplugin;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.spread.template.ITemplateModel;
public class AbstractReportPlugin {
    public ITemplateModel getTemplateModel() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public Map<String, List<MemberCondition>> getSysCurVarMemberCache() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public Map<String, String> getPageCache() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public String getProcessType() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public Long getTaskProcessId() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public Object getValue(String key, String property) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
