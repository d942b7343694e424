// Stand-in for the host platform: rows of the business rule list, read from the store's eb_bizruleentity rows.
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.convert.Convert;

public class RuleManageQueryOp {

    /** A member reference of a formula, e.g. MBR:[A100]. */
    private static final Pattern MEMBER = Pattern.compile("MBR:\\[([^\\]]*)\\]");

    public static List<RuleManageRowPojo> getRuleManageRowPojoList(List<Long> ruleIds) {
        List<RuleManageRowPojo> list = new ArrayList<>();
        for (Map<String, Object> row : Store.get().find("eb_bizruleentity", new QFilter("id", "in", ruleIds))) {
            RuleManageRowPojo pojo = new RuleManageRowPojo();
            pojo.setIdString(Convert.toStr(row.get("id")));
            pojo.setNumberString((String) row.get("number"));
            pojo.setNameString((String) row.get("name"));
            pojo.setNoteString((String) row.get("description"));
            pojo.setExecuterangeString((String) row.get("executerange"));
            pojo.setDimensionNumberString((String) row.get("dimension"));
            pojo.setFormulaPojoList(formulaItems((String) row.get("formula")));
            List<RuleRangePojo> ranges = new ArrayList<>();
            for (Object entry : Store.list(row.get("ranges"))) {
                Map<?, ?> range = (Map<?, ?>) entry;
                Map<?, ?> dimension = (Map<?, ?>) range.get("dimension");
                RuleRangePojo rangePojo = new RuleRangePojo();
                rangePojo.setNameString((String) dimension.get("name"));
                rangePojo.setNumberString((String) dimension.get("number"));
                rangePojo.setRuleRangMemberPojoList(members(range.get("members")));
                rangePojo.setRemoveRuleRangMemberPojoList(members(range.get("removes")));
                ranges.add(rangePojo);
            }
            pojo.setRuleRangePojoList(ranges);
            list.add(pojo);
        }
        return list;
    }

    /** The formula as member items (type "member") and the text between them (type "text"). */
    private static List<FormulaPojo> formulaItems(String formula) {
        List<FormulaPojo> items = new ArrayList<>();
        if (formula == null) {
            return items;
        }
        Matcher matcher = MEMBER.matcher(formula);
        int end = 0;
        while (matcher.find()) {
            addItem(items, "text", formula.substring(end, matcher.start()));
            addItem(items, "member", matcher.group(1));
            end = matcher.end();
        }
        addItem(items, "text", formula.substring(end));
        return items;
    }

    private static void addItem(List<FormulaPojo> items, String type, String value) {
        if ("text".equals(type) && value.isEmpty()) {
            return;
        }
        FormulaPojo item = new FormulaPojo();
        item.setTypeString(type);
        if ("text".equals(type)) {
            item.setValueString(value);
        } else {
            item.setNumberString(value);
        }
        items.add(item);
    }

    /** Range members with their scope as the range enum. */
    private static List<RuleRangMemberPojo> members(Object entries) {
        List<RuleRangMemberPojo> members = new ArrayList<>();
        for (Object entry : Store.list(entries)) {
            Map<?, ?> member = (Map<?, ?>) entry;
            RuleRangMemberPojo pojo = new RuleRangMemberPojo();
            pojo.setNameString((String) member.get("name"));
            pojo.setNumberString((String) member.get("number"));
            Map<?, ?> scope = (Map<?, ?>) member.get("scope");
            if (scope != null) {
                pojo.setRangEnumNameString((String) scope.get("name"));
                pojo.setRangEnumNumberString((String) scope.get("number"));
            }
            members.add(pojo);
        }
        return members;
    }

}
