// Stand-in for the host platform: a member of a business rule range.
package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {

    private String nameString;
    private String numberString;
    private String viewNameString;
    private String viewNumberString;
    private String rangEnumNameString;
    private String rangEnumNumberString;

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getViewNameString() {
        return viewNameString;
    }

    public void setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }
}
