/*
 * Describes one aggregation dimension of a cell for JSON exchange: its code and title plus the
 * cell nodes grouped under it, forming one level of the recursive CellRelationNode tree.
 */
package kd.epm.eb.ai.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 单元格的聚合维度列表
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CellAggregationDim {

    /**
     * 聚合维度编码
     */
    @JsonProperty("dimNumber")
    private String dimNumber;

    /**
     * 聚合维度标题
     */
    @JsonProperty("dimName")
    private String dimName;

    /**
     * 聚合的成员是原始节点构成
     */
    @JsonProperty("children")
    private List<CellRelationNode> children;


    public String getDimNumber() {
        return dimNumber;
    }

    public CellAggregationDim setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
        return this;
    }

    public String getDimName() {
        return dimName;
    }

    public CellAggregationDim setDimName(String dimName) {
        this.dimName = dimName;
        return this;
    }

    public List<CellRelationNode> getChildren() {
        return children;
    }

    /**
     * Each child is a full CellRelationNode that may carry its own aggregation dimensions, so
     * nesting can go several levels deep; a null list is left out of JSON output.
     */
    public CellAggregationDim setChildren(List<CellRelationNode> children) {
        this.children = children;
        return this;
    }
}
