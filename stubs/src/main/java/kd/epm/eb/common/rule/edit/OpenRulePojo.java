// Stand-in for the host platform: parameters for opening the rule editor.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class OpenRulePojo {

    private List<Long> ruleIdLongList;
    private Boolean readonlyBoolean;

    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    public void setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
    }

    public Boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public void setReadonlyBoolean(Boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
    }
}
