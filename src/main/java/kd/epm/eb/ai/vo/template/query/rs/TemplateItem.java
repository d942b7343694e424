/*
 * Describes one template found by a template query, with its ID, name, number, description and
 * category, all as strings; TemplateQueryRs holds a list of these.
 */
package kd.epm.eb.ai.vo.template.query.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 模板信息
 */
public class TemplateItem {

    /**
     * 模板ID
     */
    @JsonProperty("templateId")
    private String templateId;

    /**
     * 模板名称
     */
    @JsonProperty("templateName")
    private String templateName;

    /**
     * 模板编码
     */
    @JsonProperty("templateNumber")
    private String templateNumber;

    /**
     * 模板描述
     */
    @JsonProperty("templateDescription")
    private String templateDescription;

    /**
     * 模板分类
     */
    @JsonProperty("templateCatagory")
    private String templateCatagory;

    public String getTemplateId() {
        return templateId;
    }

    public TemplateItem setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String getTemplateName() {
        return templateName;
    }

    public TemplateItem setTemplateName(String templateName) {
        this.templateName = templateName;
        return this;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public TemplateItem setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
        return this;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public TemplateItem setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
        return this;
    }

    public String getTemplateCatagory() {
        return templateCatagory;
    }

    /**
     * The JSON key is fixed by the annotation as templateCatagory, so renaming the Java member or
     * its accessors leaves the wire format unchanged, while editing the annotation changes the key
     * every reader sees.
     */
    public TemplateItem setTemplateCatagory(String templateCatagory) {
        this.templateCatagory = templateCatagory;
        return this;
    }
}
