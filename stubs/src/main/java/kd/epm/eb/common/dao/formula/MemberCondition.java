// Stand-in for the host platform: a member selected for a report variable.
package kd.epm.eb.common.dao.formula;

public class MemberCondition {

    private String number;
    private String viewId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }
}
