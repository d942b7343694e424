/*
 * Describes one template together with the model it is tied to: the template's id, name, category
 * and description, and the model's id, name and code. All seven values are plain strings, ids
 * included, and each setter returns this, so a template can be built in one chained expression.
 */
package kd.epm.eb.ai.pojo;

public class EpmMcpTemplate {

    /**
     * 模板id
     */
    private String templateId;

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * 模板分类
     */
    private String templateCatagory;

    /**
     * 模板描述
     */
    private String templateDescription;

    /**
     * 关联的模型id
     */
    private String modelIdString;

    /**
     * 关联的模型名称
     */
    private String modelNameString;

    /**
     * 关联的模型编码
     */
    private String modelNumberString;

    public String getTemplateId() {
        return templateId;
    }

    public EpmMcpTemplate setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String getTemplateName() {
        return templateName;
    }

    public EpmMcpTemplate setTemplateName(String templateName) {
        this.templateName = templateName;
        return this;
    }

    public String getTemplateCatagory() {
        return templateCatagory;
    }

    /**
     * The accessor names follow the field name templateCatagory exactly; renaming one side alone
     * would break any code or mapping that finds it by name.
     */
    public EpmMcpTemplate setTemplateCatagory(String templateCatagory) {
        this.templateCatagory = templateCatagory;
        return this;
    }

    public String getTemplateDescription() {
        return templateDescription;
    }

    public EpmMcpTemplate setTemplateDescription(String templateDescription) {
        this.templateDescription = templateDescription;
        return this;
    }

    public String getModelIdString() {
        return modelIdString;
    }

    /**
     * The model id is kept as a string, so a numeric id must be converted before it is stored and
     * is compared as text afterwards.
     */
    public EpmMcpTemplate setModelIdString(String modelIdString) {
        this.modelIdString = modelIdString;
        return this;
    }

    public String getModelNameString() {
        return modelNameString;
    }

    public EpmMcpTemplate setModelNameString(String modelNameString) {
        this.modelNameString = modelNameString;
        return this;
    }

    public String getModelNumberString() {
        return modelNumberString;
    }

    public EpmMcpTemplate setModelNumberString(String modelNumberString) {
        this.modelNumberString = modelNumberString;
        return this;
    }
}
