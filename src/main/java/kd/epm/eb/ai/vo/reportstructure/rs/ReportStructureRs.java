/*
 * Describes a report template's structure: identifying strings for the template, its dataset and
 * its model, then a page part and a hide part, a list of data areas and a list of other templates,
 * each bound to its JSON key. Page, Hide and each DataAreaItem's Col, Row and HideArea all reduce
 * to lists of DimsItem, so dimension data is read the same way in every part. Setters return the
 * instance, so a response can be built in one chained expression.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ReportStructureRs {

    @JsonProperty(value = "templateId")
    private String templateId;
    
    @JsonProperty(value = "templateNumber")
    private String templateNumber;
    
    @JsonProperty(value = "templateName")
    private String templateName;
    
    @JsonProperty(value = "templateDescription")
    private String templateDescription;
    
    @JsonProperty(value = "datasetNumber")
    private String datasetNumber;
    
    /**
     * modelId, modelNumber and modelName are independent strings, and nothing here checks that
     * they refer to the same model.
     */
    @JsonProperty(value = "modelId")
    private String modelId;
    
    @JsonProperty(value = "modelNumber")
    private String modelNumber;
    
    @JsonProperty(value = "modelName")
    private String modelName;
    
    @JsonProperty(value = "page")
    private Page page;
    
    @JsonProperty(value = "hide")
    private Hide hide;
    
    /**
     * dataArea and otherTemplate are lists kept by reference; when absent from the JSON or never
     * set they stay null rather than empty, so callers must check before iterating.
     */
    @JsonProperty(value = "dataArea")
    private List<DataAreaItem> dataArea;
    
    @JsonProperty(value = "otherTemplate")
    private List<OtherTemplateItem> otherTemplate;

	public String getTemplateId() {
		return templateId;
	}

	public ReportStructureRs setTemplateId(String templateId) {
		this.templateId = templateId;
		return this;
	}

	public String getTemplateNumber() {
		return templateNumber;
	}

	public ReportStructureRs setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
		return this;
	}

	public String getTemplateName() {
		return templateName;
	}

	public ReportStructureRs setTemplateName(String templateName) {
		this.templateName = templateName;
		return this;
	}

	public String getTemplateDescription() {
		return templateDescription;
	}

	public ReportStructureRs setTemplateDescription(String templateDescription) {
		this.templateDescription = templateDescription;
		return this;
	}

	public String getDatasetNumber() {
		return datasetNumber;
	}

	public ReportStructureRs setDatasetNumber(String datasetNumber) {
		this.datasetNumber = datasetNumber;
		return this;
	}

	public String getModelId() {
		return modelId;
	}

	public ReportStructureRs setModelId(String modelId) {
		this.modelId = modelId;
		return this;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public ReportStructureRs setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
		return this;
	}

	public String getModelName() {
		return modelName;
	}

	public ReportStructureRs setModelName(String modelName) {
		this.modelName = modelName;
		return this;
	}

	/**
	 * page and hide are single wrapper objects, each holding its own DimsItem list, so reaching a
	 * dimension needs two null checks, as in getPage().getDims().
	 */
	public Page getPage() {
		return page;
	}

	public ReportStructureRs setPage(Page page) {
		this.page = page;
		return this;
	}

	public Hide getHide() {
		return hide;
	}

	public ReportStructureRs setHide(Hide hide) {
		this.hide = hide;
		return this;
	}

	public List<DataAreaItem> getDataArea() {
		return dataArea;
	}

	public ReportStructureRs setDataArea(List<DataAreaItem> dataArea) {
		this.dataArea = dataArea;
		return this;
	}

	public List<OtherTemplateItem> getOtherTemplate() {
		return otherTemplate;
	}

	public ReportStructureRs setOtherTemplate(List<OtherTemplateItem> otherTemplate) {
		this.otherTemplate = otherTemplate;
		return this;
	}
    
}
