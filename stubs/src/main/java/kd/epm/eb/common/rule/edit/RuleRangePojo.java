// Stand-in for the host platform: one dimension range of a business rule.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {

    private String nameString;
    private String numberString;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;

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

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }

    public void setRemoveRuleRangMemberPojoList(List<RuleRangMemberPojo> removeRuleRangMemberPojoList) {
        this.removeRuleRangMemberPojoList = removeRuleRangMemberPojoList;
    }
}
