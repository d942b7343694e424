// Stand-in for the host platform: report variable values, read from the variable entries of the
// store's eb_tasklist (entryentity) and eb_schemeassign (entryentity3) rows.
package kd.epm.eb.spread.utils.ReportVar;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportVarUtil {

    /**
     * Dimension -> (variable as a template quotes it -> member number) of one report's source: for
     * TASK the task (eb_tasklist) whose task process (a report process quote's sourceid2) is given,
     * otherwise the assign scheme (eb_schemeassign) of that id. Type "1" (template variables) is the
     * only kind the store holds.
     */
    public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long taskProcessId, String type) {
        Map<String, Map<String, String>> values = new LinkedHashMap<>();
        boolean task = ProcessTypeEnum.TASK.getNumber().equals(processType);
        Object sourceId = taskProcessId;
        if (task) {
            List<Map<String, Object>> quotes = Store.get().query("eb_reportprocess", "quotes.reportortaskid as task",
                    new QFilter[] {new QFilter("model", "=", modelId), new QFilter("quotes.processtype", "=", processType),
                            new QFilter("quotes.sourceid2", "=", taskProcessId)}, null, 0, 1);
            if (quotes.isEmpty()) {
                return values;
            }
            sourceId = quotes.get(0).get("task");
        }
        String entry = task ? "entryentity" : "entryentity3";
        for (Map<String, Object> row : Store.get().query(task ? "eb_tasklist" : "eb_schemeassign",
                entry + ".dimension.number as dimension," + entry + ".variablenumber.number as varnumber," + entry + ".variablejson as variablejson",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("id", "=", sourceId)}, null, 0, -1)) {
            if (row.get("varnumber") == null || row.get("variablejson") == null) {
                continue;
            }
            Map<?, ?> value = SerializationUtils.fromJsonString((String) row.get("variablejson"), Map.class);
            values.computeIfAbsent((String) row.get("dimension"), key -> new LinkedHashMap<>())
                    .put(TemplateVarCommonUtil.VAR_MARK + row.get("varnumber"), (String) value.get("number"));
        }
        return values;
    }

    /** Records a value of a variable under the dimension, the variable keyed as a template quotes it. */
    public static void putValue2MapByRule(Map<String, Map<String, Set<String>>> map, String dimension, String varNumber, String memberNumber) {
        map.computeIfAbsent(dimension, key -> new LinkedHashMap<>())
                .computeIfAbsent(TemplateVarCommonUtil.VAR_MARK + varNumber, key -> new LinkedHashSet<>()).add(memberNumber);
    }
}
