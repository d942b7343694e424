// Stand-in for the host platform: the graph of business rules.
package kd.epm.eb.business.bizrule;
import com.google.common.graph.MutableGraph;
import kd.epm.eb.business.bizrule.entity.GraphNode;
public class RuleGraphService {
    public static RuleGraphService getInstance() { return new RuleGraphService(); }
    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
