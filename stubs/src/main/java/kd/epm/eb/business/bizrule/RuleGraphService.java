// Stand-in for the host platform: the dependency graph of a business model's rules (eb_bizruleentity rows).
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.utils.convert.Convert;

public class RuleGraphService {

    public static RuleGraphService getInstance() {
        return new RuleGraphService();
    }

    /** The rules of the business model (bizctrlrange), with an edge from a rule to each other rule that reads its left-hand member. */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) {
        MutableGraph<GraphNode> graph = GraphBuilder.directed().build();
        List<Map<String, Object>> rows = Store.get().find("eb_bizruleentity", new QFilter("bizctrlrange", "=", bizModelId));
        List<GraphNode> nodes = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            GraphNode node = new GraphNode();
            node.setNodeId(Convert.toLong(row.get("id")));
            node.setNodeNumber((String) row.get("number"));
            graph.addNode(node);
            nodes.add(node);
        }
        for (int from = 0; from < rows.size(); from++) {
            Map<?, ?> left = (Map<?, ?>) rows.get(from).get("leftmember");
            for (int to = 0; to < rows.size(); to++) {
                Object rights = rows.get(to).get("rightmembers");
                for (Object right : Store.list(rights)) {
                    if (from != to && left != null && Objects.equals(left.get("dimension"), ((Map<?, ?>) right).get("dimension"))
                            && Objects.equals(left.get("number"), ((Map<?, ?>) right).get("number"))) {
                        graph.putEdge(nodes.get(from), nodes.get(to));
                    }
                }
            }
        }
        return graph;
    }
}
