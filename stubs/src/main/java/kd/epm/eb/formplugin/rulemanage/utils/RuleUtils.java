// Stand-in for the host platform: opens the business rule form (eb_bizruleentity) for rules.
package kd.epm.eb.formplugin.rulemanage.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.rule.edit.OpenRulePojo;

public class RuleUtils {

    public static void openRule(IFormView view, OpenRulePojo pojo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_bizruleentity");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(view.getPageId());
        parameter.setCustomParam("ruleIds", pojo.getRuleIdLongList());
        parameter.setCustomParam("readonly", Boolean.TRUE.equals(pojo.getReadonlyBoolean()));
        view.showForm(parameter);
    }
}
