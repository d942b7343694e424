// Stand-in for the host platform: the plug-in of a report page, over its eb_reportpage row
// {id, template, processtype, taskprocessid, f7mapping {f7Key: dimension}, f7values {f7Key: {number, ...}},
// syscurmembers {dimension: [{number, viewid}]}}.
package kd.epm.eb.spread.baseplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

public class AbstractReportPlugin {

    private final Map<String, Object> page;

    public AbstractReportPlugin(Map<String, Object> page) {
        this.page = page;
    }

    public ITemplateModel getTemplateModel() {
        return TemplateModelHelper.getTemplateModel(Convert.toStr(Store.castMap(page.get("template")).get("id"))).getLeft();
    }

    /** The members selected for each system-current dimension. */
    public Map<String, List<MemberCondition>> getSysCurVarMemberCache() {
        Map<String, List<MemberCondition>> selected = new LinkedHashMap<>();
        map(page.get("syscurmembers")).forEach((dimension, members) -> {
            List<MemberCondition> conditions = new ArrayList<>();
            for (Object member : (List<?>) members) {
                MemberCondition condition = new MemberCondition();
                condition.setNumber((String) Store.castMap(member).get("number"));
                condition.setViewId(Convert.toStr(Store.castMap(member).get("viewid")));
                conditions.add(condition);
            }
            selected.put(dimension, conditions);
        });
        return selected;
    }

    /** The page cache; "f7_mapping_cache" holds the F7 key -> dimension map, serialized. */
    public Map<String, String> getPageCache() {
        Map<String, String> cache = new HashMap<>();
        if (page.get("f7mapping") != null) {
            cache.put("f7_mapping_cache", SerializationUtils.serializeToBase64(new HashMap<>(map(page.get("f7mapping")))));
        }
        return cache;
    }

    public String getProcessType() {
        return (String) page.get("processtype");
    }

    public Long getTaskProcessId() {
        return Convert.toLong(page.get("taskprocessid"));
    }

    /** A property of the value picked in an F7 control, or null when nothing is picked. */
    public Object getValue(String key, String property) {
        Object value = map(page.get("f7values")).get(key);
        return value == null ? null : Store.castMap(value).get(property);
    }

    private static Map<String, Object> map(Object value) {
        return value == null ? new LinkedHashMap<>() : Store.castMap(value);
    }
}
