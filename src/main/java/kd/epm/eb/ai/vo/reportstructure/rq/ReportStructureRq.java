/*
 * Carries a report-structure request as three strings bound to upper-case JSON keys, PAGE_ID,
 * TEMPLATE_ID and MATCH_TEMPLATE, while the Java side uses camelCase names and chainable setters.
 */
package kd.epm.eb.ai.vo.reportstructure.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReportStructureRq {

    @JsonProperty(value = "PAGE_ID")
    private String pageId;
    
    /**
     * 报表id
     */
    @JsonProperty(value = "TEMPLATE_ID")
    private String templateId;
    
    /**
     * matchTemplate is a string, not a boolean, so any value in the JSON is kept without parsing.
     */
    @JsonProperty(value = "MATCH_TEMPLATE")
    private String matchTemplate;

	public String getPageId() {
		return pageId;
	}

	public ReportStructureRq setPageId(String pageId) {
		this.pageId = pageId;
		return this;
	}

	public String getTemplateId() {
		return templateId;
	}

	public ReportStructureRq setTemplateId(String templateId) {
		this.templateId = templateId;
		return this;
	}

	public String getMatchTemplate() {
		return matchTemplate;
	}

	public ReportStructureRq setMatchTemplate(String matchTemplate) {
		this.matchTemplate = matchTemplate;
		return this;
	}
	
}
