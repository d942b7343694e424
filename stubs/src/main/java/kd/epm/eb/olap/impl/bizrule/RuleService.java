// Stand-in for the host platform: business rule queries.
package kd.epm.eb.olap.impl.bizrule;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
public class RuleService {
    public static RuleService getInstance() { return new RuleService(); }
    public List<RuleDto> getRuleDtos(QFilter filter) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
