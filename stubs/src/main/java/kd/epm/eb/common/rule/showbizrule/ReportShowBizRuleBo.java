// Stand-in for the host platform: the business rule that computes a cell.
package kd.epm.eb.common.rule.showbizrule;

import java.util.List;

public class ReportShowBizRuleBo {

    private String number;
    private String formulaString;
    private ReportShowBizRuleMemberBo leftMember;
    private List<ReportShowBizRuleMemberBo> rightMembers;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public ReportShowBizRuleMemberBo getLeftMember() {
        return leftMember;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    public List<ReportShowBizRuleMemberBo> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(List<ReportShowBizRuleMemberBo> rightMembers) {
        this.rightMembers = rightMembers;
    }
}
