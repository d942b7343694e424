// Stand-in for the host platform: a business rule node of the rule dependency graph.
package kd.epm.eb.business.bizrule.entity;

import java.util.Objects;

public class GraphNode {

    private Long nodeId;
    private String nodeNumber;

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof GraphNode && Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }
}
