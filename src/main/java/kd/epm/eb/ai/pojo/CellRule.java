/*
 * Formula of a calculated cell as JSON: the raw formula text and the child cell nodes it draws on,
 * with null fields left out.
 */
package kd.epm.eb.ai.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 计算公式
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CellRule {

    /**
     * 原始计算公式字符串
     */
    @JsonProperty("ruleStr")
    private String ruleStr;

    /**
     * 子单元格
     */
    @JsonProperty("children")
    private List<CellRelationNode> children;

    public String getRuleStr() {
        return ruleStr;
    }

    public CellRule setRuleStr(String ruleStr) {
        this.ruleStr = ruleStr;
        return this;
    }

    public List<CellRelationNode> getChildren() {
        return children;
    }

    /**
     * Children are CellRelationNode objects that can hold rules of their own, so formulas can
     * nest.
     */
    public CellRule setChildren(List<CellRelationNode> children) {
        this.children = children;
        return this;
    }
}
