/*
 * Holds a rule cell's formula in three forms and, as children, the cells its placeholders name. In
 * ruleStr each member appears as ${rid} matching one child's rid, so "=${R001#1}-${R001#2}" goes
 * with children whose rid is R001#1 and R001#2; ruleKeyStr does the same with ${#key#} and each
 * child's key, and ruleShow is the form meant for display. Null fields are left out of the JSON.
 */
package kd.epm.eb.ai.vo.dataqueryortrace.rs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 计算公式
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rule {

    /**
     * 计算公式, members replaced by ${rid}
     */
    @JsonProperty("ruleStr")
    private String ruleStr;

    /**
     * 计算公式, members replaced by ${#key#}
     */
    @JsonProperty("ruleKeyStr")
    private String ruleKeyStr;

    /**
     * 展示用计算公式
     */
    @JsonProperty("ruleShow")
    private String ruleShow;

    /**
     * 子单元格
     */
    @JsonProperty("children")
    private List<ChildrenItem> children;

    public String getRuleStr() {
        return ruleStr;
    }

    public Rule setRuleStr(String ruleStr) {
        this.ruleStr = ruleStr;
        return this;
    }

    public String getRuleKeyStr() {
        return ruleKeyStr;
    }

    public Rule setRuleKeyStr(String ruleKeyStr) {
        this.ruleKeyStr = ruleKeyStr;
        return this;
    }

    public String getRuleShow() {
        return ruleShow;
    }

    public Rule setRuleShow(String ruleShow) {
        this.ruleShow = ruleShow;
        return this;
    }

    public List<ChildrenItem> getChildren() {
        return children;
    }

    public Rule setChildren(List<ChildrenItem> children) {
        this.children = children;
        return this;
    }
}
