/*
 * Returns the structure of one template: its ID, number and name, and a list of DimsItem entries
 * for its dimensions. Each setter returns this for chaining.
 */
package kd.epm.eb.ai.vo.template.structure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;

/**
 * 模板结构查询的返回参数
 */
public class TemplateStructureRs {

    /**
     * 模板ID
     */
    @JsonProperty("templateId")
    private String templateId;

    /**
     * 模板编码
     */
    @JsonProperty("templateNumber")
    private String templateNumber;

    /**
     * 模板名称
     */
    @JsonProperty("templateName")
    private String templateName;

    /**
     * 维度列表
     */
    @JsonProperty("dims")
    private List<DimsItem> dims;

    public String getTemplateId() {
        return templateId;
    }

    public TemplateStructureRs setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public TemplateStructureRs setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
        return this;
    }

    public String getTemplateName() {
        return templateName;
    }

    public TemplateStructureRs setTemplateName(String templateName) {
        this.templateName = templateName;
        return this;
    }

    public List<DimsItem> getDims() {
        return dims;
    }

    /**
     * With no NON_NULL rule in this class, a null dims is written or left out according to the
     * mapper's own settings.
     */
    public TemplateStructureRs setDims(List<DimsItem> dims) {
        this.dims = dims;
        return this;
    }
}
