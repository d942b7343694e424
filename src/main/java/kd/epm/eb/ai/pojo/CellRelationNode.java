/*
 * Models one node of a cell dependency tree that is serialized to JSON with null fields left out.
 * A node links upward by parentId and downward in two ways: through its aggregation dimensions,
 * each holding child nodes, and through its calculation rule, whose children are further nodes.
 * Because CellAggregationDim and CellRule both point back to CellRelationNode, the structure can
 * nest to any depth.
 */
package kd.epm.eb.ai.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 单元格与单元格之间的关联关系(指父与子的关联关系)
 * 1. 单元的类型: COMPLEX,SINGLE,CALC,FORTH
 * 2. 单元格内的描述
 * 3. 当前单元格的值
 * 4. 当前结点的id
 * 5. 当前结点的父结点id
 * 6. 当前单元格的聚合维度
 * 7. 当前单元格的计算公式
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CellRelationNode {

    /**
     * 单元格的类型: COMPLEX,SINGLE,CALC,FORTH
     */
    @JsonProperty("cellType")
    private String cellType;


    /**
     * 当前单元格的描述
     */
    @JsonProperty("description")
    private String description;


    /**
     * 当前单元格的值
     */
    @JsonProperty("value")
    private String value;

    /**
     * 单元格的id
     */
    @JsonProperty("id")
    private String id;

    /**
     * 父id
     */
    @JsonProperty("parentId")
    private String parentId;


    /**
     * 聚合维度成员
     */
    @JsonProperty("aggregationDim")
    private List<CellAggregationDim> aggregationDim;


    /**
     * 单元格的计算规则,如果不是计算单元格,则为空
     */
    @JsonProperty("rule")
    private CellRule rule;


    public String getCellType() {
        return cellType;
    }

    /**
     * Stored as a free string with no check against the types listed in the class comment.
     */
    public CellRelationNode setCellType(String cellType) {
        this.cellType = cellType;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CellRelationNode setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value is held as text, not a number, so callers must parse it themselves; a null or
     * empty value passes through unchanged.
     */
    public CellRelationNode setValue(String value) {
        this.value = value;
        return this;
    }

    public String getId() {
        return id;
    }

    public CellRelationNode setId(String id) {
        this.id = id;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public CellRelationNode setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public List<CellAggregationDim> getAggregationDim() {
        return aggregationDim;
    }

    public CellRelationNode setAggregationDim(List<CellAggregationDim> aggregationDim) {
        this.aggregationDim = aggregationDim;
        return this;
    }

    public CellRule getRule() {
        return rule;
    }

    /**
     * A null rule marks a cell without a formula, and it is dropped from JSON output.
     */
    public CellRelationNode setRule(CellRule rule) {
        this.rule = rule;
        return this;
    }
}
