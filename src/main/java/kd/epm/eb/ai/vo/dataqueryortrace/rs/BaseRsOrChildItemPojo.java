/*
 * Describes one cell of a query or trace result: where it is, its value and type, and how it is
 * computed, either through a Rule whose children are the formula's cells or through
 * AggregationDimItem groups whose children are the summed cells. Because those children are
 * ChildrenItem, a subclass of this class, one result cell is the root of a tree as deep as the
 * trace went. Only a null field is dropped; an empty string or an empty list is still written.
 */
package kd.epm.eb.ai.vo.dataqueryortrace.rs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Common fields of a queried cell and of its children. Fields set to null are left out of the
 * JSON, which is how hidden fields disappear from a response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseRsOrChildItemPojo {

    /**
     * 单元格路径
     */
    @JsonProperty("path")
    private Path path;

    /**
     * 值
     */
    @JsonProperty("value")
    private String value;

    /**
     * 单元格类型: AGG, RULE or INPUT
     */
    @JsonProperty("cellType")
    private String cellType;

    /**
     * 描述
     */
    @JsonProperty("description")
    private String description;

    /**
     * 聚合类型
     */
    @JsonProperty("aggType")
    private String aggType;

    /**
     * 节点ID
     */
    @JsonProperty("id")
    private String id;

    /**
     * 规则子项ID
     */
    @JsonProperty("rid")
    private String rid;

    /**
     * 单元格key
     */
    @JsonProperty("key")
    private String key;

    /**
     * 其他版本和数据类型组合
     */
    @JsonProperty("otherCombinationList")
    private List<Combination> otherCombinationList;

    /**
     * 计算公式
     */
    @JsonProperty("rule")
    private Rule rule;

    /**
     * 聚合维度
     */
    @JsonProperty("aggregationDim")
    private List<AggregationDimItem> aggregationDim;

    public Path getPath() {
        return path;
    }

    /**
     * Setters return the base type, so a chain started on a ChildrenItem or DataQueryOrTraceRsItem
     * ends as BaseRsOrChildItemPojo and needs a cast, or a separate variable, before it goes into
     * a typed list.
     */
    public BaseRsOrChildItemPojo setPath(Path path) {
        this.path = path;
        return this;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value is kept as text such as "1200", so this class does no number parsing or rounding.
     */
    public BaseRsOrChildItemPojo setValue(String value) {
        this.value = value;
        return this;
    }

    public String getCellType() {
        return cellType;
    }

    public BaseRsOrChildItemPojo setCellType(String cellType) {
        this.cellType = cellType;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public BaseRsOrChildItemPojo setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getAggType() {
        return aggType;
    }

    public BaseRsOrChildItemPojo setAggType(String aggType) {
        this.aggType = aggType;
        return this;
    }

    public String getId() {
        return id;
    }

    public BaseRsOrChildItemPojo setId(String id) {
        this.id = id;
        return this;
    }

    public String getRid() {
        return rid;
    }

    /**
     * The rid is the name a parent's Rule.ruleStr uses for this child: a child with rid R001#1
     * stands for ${R001#1}.
     */
    public BaseRsOrChildItemPojo setRid(String rid) {
        this.rid = rid;
        return this;
    }

    public String getKey() {
        return key;
    }

    /**
     * The key plays the same part for Rule.ruleKeyStr, whose placeholders take the form ${#key#}.
     */
    public BaseRsOrChildItemPojo setKey(String key) {
        this.key = key;
        return this;
    }

    public List<Combination> getOtherCombinationList() {
        return otherCombinationList;
    }

    public BaseRsOrChildItemPojo setOtherCombinationList(List<Combination> otherCombinationList) {
        this.otherCombinationList = otherCombinationList;
        return this;
    }

    public Rule getRule() {
        return rule;
    }

    public BaseRsOrChildItemPojo setRule(Rule rule) {
        this.rule = rule;
        return this;
    }

    public List<AggregationDimItem> getAggregationDim() {
        return aggregationDim;
    }

    public BaseRsOrChildItemPojo setAggregationDim(List<AggregationDimItem> aggregationDim) {
        this.aggregationDim = aggregationDim;
        return this;
    }
}
