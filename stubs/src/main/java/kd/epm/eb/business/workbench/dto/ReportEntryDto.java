// Stand-in for the host platform: entry parameters of the report workbench.
package kd.epm.eb.business.workbench.dto;

import java.io.Serializable;

import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportEntryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportProcessId;
    private Long templateId;
    private Long templateCategory;
    private String templateNumber;
    private String templateName;
    private String status;
    private String statusName;
    private String periodName;
    private String versionName;
    private String datatypeName;
    private String entityName;
    private ProcessTypeEnum processType;
    private Long taskPkgId;
    private Long taskId;
    private Long taskProcessId;
    private Long schemeId;
    private Long assignSchemeId;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(Long templateCategory) {
        this.templateCategory = templateCategory;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public void setDatatypeName(String datatypeName) {
        this.datatypeName = datatypeName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public Long getTaskPkgId() {
        return taskPkgId;
    }

    public void setTaskPkgId(Long taskPkgId) {
        this.taskPkgId = taskPkgId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getAssignSchemeId() {
        return assignSchemeId;
    }

    public void setAssignSchemeId(Long assignSchemeId) {
        this.assignSchemeId = assignSchemeId;
    }
}
