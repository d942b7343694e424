/*
 * Returns the templates a template query found, as a list of TemplateItem.
 */
package kd.epm.eb.ai.vo.template.query.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 模板查询的返回参数
 */
public class TemplateQueryRs {

    /**
     * 模板列表
     */
    @JsonProperty("templates")
    private List<TemplateItem> templates;

    public List<TemplateItem> getTemplates() {
        return templates;
    }

    /**
     * The list is kept as given, not copied.
     */
    public TemplateQueryRs setTemplates(List<TemplateItem> templates) {
        this.templates = templates;
        return this;
    }
}
