/*
 * Holds one template's id with its list of dimension items, plus an error message text, as a
 * result entry built through chained setters.
 */
package kd.epm.eb.ai.pojo;

import java.util.List;

import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;

public class TemplateStructurePojo {

    /**
     * 模板id
     */
    private String templateId;

    /**
     * 该模板的维度结构列表
     */
    private List<DimsItem> templateDimsItemList;

    /**
     * 异常信息
     */
    private String exceptionString;


    public String getTemplateId() {
        return templateId;
    }

    public TemplateStructurePojo setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public List<DimsItem> getTemplateDimsItemList() {
        return templateDimsItemList;
    }

    public TemplateStructurePojo setTemplateDimsItemList(List<DimsItem> templateDimsItemList) {
        this.templateDimsItemList = templateDimsItemList;
        return this;
    }

    public String getExceptionString() {
        return exceptionString;
    }

    /**
     * Stored as given with no check; a filled message and a filled dimension list can coexist,
     * since nothing here clears one when the other is set.
     */
    public TemplateStructurePojo setExceptionString(String exceptionString) {
        this.exceptionString = exceptionString;
        return this;
    }
}
