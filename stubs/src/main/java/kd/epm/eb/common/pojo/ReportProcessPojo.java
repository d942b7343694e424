// Stand-in for the host platform: a report process matched in the relation graph.
package kd.epm.eb.common.pojo;

import java.util.List;

public class ReportProcessPojo {

    private Long reportProcessIdLong;
    private TemplatePojo templatePojo;
    private List<MemberPojo> memberPojoList;

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }
}
