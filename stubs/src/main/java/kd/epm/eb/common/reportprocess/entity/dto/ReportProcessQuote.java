// Stand-in for the host platform: the source (report scheme or task) a report process was assigned from.
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Date;

import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuote {

    private ProcessTypeEnum processTypeEnum;
    private Long sourceId;
    private Long sourceId2;
    private Long sourceId3;
    private Long reportOrTaskIdLong;
    private Date assignTime;
    private Long reportProcessId;

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public void setSourceId2(Long sourceId2) {
        this.sourceId2 = sourceId2;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    public void setSourceId3(Long sourceId3) {
        this.sourceId3 = sourceId3;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }
}
