// Stand-in for the host platform: opens the rule editor.
package kd.epm.eb.formplugin.rulemanage.utils;
import kd.bos.form.IFormView;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
public class RuleUtils {
    public static void openRule(IFormView view, OpenRulePojo pojo) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
