/*
 * Describes another template by id, name and number together with the name and number of its
 * model, all as JSON-mapped strings with chainable setters; ReportStructureRs holds a list of
 * these under otherTemplate.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OtherTemplateItem {
	
    @JsonProperty(value = "templateId")
    private String templateId;
    
    @JsonProperty(value = "templateName")
    private String templateName;
    
    @JsonProperty(value = "templateNumber")
    private String templateNumber;
    
    /**
     * Unlike ReportStructureRs, which also carries modelId, this type has only the model's name
     * and number.
     */
    @JsonProperty(value = "modelName")
    private String modelName;
    
    @JsonProperty(value = "modelNumber")
    private String modelNumber;

	/**
	 * The template id is kept as a string, so numeric ids pass through as text.
	 */
	public String getTemplateId() {
		return templateId;
	}

	public OtherTemplateItem setTemplateId(String templateId) {
		this.templateId = templateId;
		return this;
	}

	public String getTemplateName() {
		return templateName;
	}

	public OtherTemplateItem setTemplateName(String templateName) {
		this.templateName = templateName;
		return this;
	}

	public String getTemplateNumber() {
		return templateNumber;
	}

	public OtherTemplateItem setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
		return this;
	}

	public String getModelName() {
		return modelName;
	}

	public OtherTemplateItem setModelName(String modelName) {
		this.modelName = modelName;
		return this;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public OtherTemplateItem setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
		return this;
	}
    

}
