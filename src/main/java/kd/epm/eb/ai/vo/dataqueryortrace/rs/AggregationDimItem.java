/*
 * Groups the child cells that a traced cell aggregates along one dimension, naming that dimension
 * by number and by name. A cell's aggregationDim list holds such groups, and each child is a
 * ChildrenItem that can carry groups of its own, so they nest as deep as the trace goes. Null
 * fields are left out of the JSON.
 */
package kd.epm.eb.ai.vo.dataqueryortrace.rs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 聚合维度
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AggregationDimItem {

    /**
     * 维度名称
     */
    @JsonProperty("dimName")
    private String dimName;

    /**
     * 维度编码
     */
    @JsonProperty("dimNumber")
    private String dimNumber;

    /**
     * 子单元格
     */
    @JsonProperty("children")
    private List<ChildrenItem> children;

    public String getDimName() {
        return dimName;
    }

    public AggregationDimItem setDimName(String dimName) {
        this.dimName = dimName;
        return this;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public AggregationDimItem setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
        return this;
    }

    public List<ChildrenItem> getChildren() {
        return children;
    }

    public AggregationDimItem setChildren(List<ChildrenItem> children) {
        this.children = children;
        return this;
    }
}
