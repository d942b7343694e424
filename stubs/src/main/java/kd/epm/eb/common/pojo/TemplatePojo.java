// Stand-in for the host platform: template info of a report process.
package kd.epm.eb.common.pojo;

public class TemplatePojo {

    private Long templateIdLong;
    private String templateNumberString;
    private String templateNameString;

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public String getTemplateNumberString() {
        return templateNumberString;
    }

    public void setTemplateNumberString(String templateNumberString) {
        this.templateNumberString = templateNumberString;
    }

    public String getTemplateNameString() {
        return templateNameString;
    }

    public void setTemplateNameString(String templateNameString) {
        this.templateNameString = templateNameString;
    }
}
