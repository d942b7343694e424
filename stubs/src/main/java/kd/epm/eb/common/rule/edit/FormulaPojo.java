// Stand-in for the host platform: one item of a rule formula.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class FormulaPojo {

    private String typeString;
    private String valueString;
    private String numberString;
    private List<FormulaMembPojo> notMainMemberList;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }
}
