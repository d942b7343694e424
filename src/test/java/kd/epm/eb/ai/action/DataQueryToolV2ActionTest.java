/*
 * Checks DataQueryToolV2Action on single cells of DS01: other versions and data types, aggregation
 * children along a chosen dimension, rule children within the trace level, and the answers for
 * empty or partial input. query sends one member per dimension plus extra trace parameters and
 * returns the parsed result array.
 */
package kd.epm.eb.ai.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.JsonUtils;

class DataQueryToolV2ActionTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /** One cell of DS01 in BUDGET/BGT/2026Q1, with the extra query parameters. */
    private static JsonNode query(String entity, String account, Map<String, Object> extra) {
        List<Map<String, String>> data = new ArrayList<>(List.of(Map.of("Entity", entity), Map.of("Account", account),
                Map.of("Version", "BUDGET"), Map.of("DataType", "BGT"), Map.of("BudgetPeriod", "2026Q1")));
        // Map.of is immutable, so extra is copied before the fixed keys are added; they are put
        // last, so they win over any same key in extra.
        Map<String, Object> params = new HashMap<>(extra);
        params.put("modelNumber", "M001");
        params.put("datasetNumber", "DS01");
        params.put("data", data);
        String input = JsonUtils.getJsonString(Map.of("params", params));
        return JsonUtils.readTree(new DataQueryToolV2Action().invokeAction("q", Map.of("params", input)).get("result"));
    }

    private static Set<String> versions(JsonNode cell) {
        Set<String> versions = new TreeSet<>();
        // Writes each entry as version/dataType=value, for example "FORECAST/BGT=860", so a whole
        // list compares with one Set.of.
        cell.get("version").forEach(v -> versions.add(v.get("versionNumber").asText() + "/" + v.get("dataTypeNumber").asText() + "=" + v.get("value").asText()));
        return versions;
    }

    @Test
    void queriesACellWithItsOtherVersionsAndEntityChildren() {
        // traceLevel 1 with traceDim Entity asks for one level of children along Entity only,
        // hence the single aggregationDim item.
        JsonNode result = query("E01", "A100", Map.of("traceLevel", 1, "traceDim", "Entity"));
        assertEquals(1, result.size());
        JsonNode cell = result.get(0);
        assertEquals("1200", cell.get("value").asText());
        assertEquals("AGG", cell.get("cellType").asText());
        // The report processes' versions and data types: FORECAST/BGT 650+210, BUDGET/ACT 580.
        assertEquals(Set.of("BUDGET/ACT=580", "FORECAST/BGT=860"), versions(cell));
        assertEquals(1, cell.get("aggregationDim").size());
        JsonNode entity = cell.get("aggregationDim").get(0);
        assertEquals("Entity", entity.get("dimNumber").asText());
        Map<String, String> children = new HashMap<>();
        entity.get("children").forEach(child -> {
            children.put(child.get("path").get("data").get("Entity").asText(), child.get("value").asText());
            assertEquals("+", child.get("aggType").asText());
        });
        // The children add up to the parent: 800 + 400 = 1200.
        assertEquals(Map.of("E011", "800", "E012", "400"), children);
    }

    @Test
    void ruleCellsListTheirRightHandMembersWithinTheTraceLevel() {
        // No traceDim is given, so any aggregation dimension may be traced; the rule's children
        // are read by position, in the order of their placeholders in ruleStr.
        JsonNode rule = query("E011", "A200", Map.of("traceLevel", 2)).get(0).get("rule");
        assertEquals("=${R001#1}-${R001#2}", rule.get("ruleStr").asText());
        JsonNode revenue = rule.get("children").get(0);
        assertEquals("R001#1", revenue.get("rid").asText());
        assertEquals("A100", revenue.get("path").get("data").get("Account").asText());
        assertEquals("800", revenue.get("value").asText());
        assertEquals("AGG", revenue.get("cellType").asText());
        JsonNode cost = rule.get("children").get(1);
        assertEquals("R001#2", cost.get("rid").asText());
        assertEquals("500", cost.get("value").asText());
        assertEquals("INPUT", cost.get("cellType").asText());
        // Without a trace level the rule cell is not traced.
        JsonNode untraced = query("E011", "A200", Map.of()).get(0);
        assertEquals("RULE", untraced.get("cellType").asText());
        // An untraced rule cell still has a rule, but as an empty object, so size() is 0 rather
        // than get returning null.
        assertEquals(0, untraced.get("rule").size());
    }

    @Test
    void inputsThatCannotBeQueriedGiveTheCodesAnswers() {
        // An empty string counts as empty here, as whitespace does for DataQueryToolAction.
        assertEquals("入参为空，请检查。", assertThrows(KDBizException.class,
                () -> new DataQueryToolV2Action().invokeAction("q", Map.of("params", ""))).getMessage());
        // A request that leaves out a dimension of the dataset gives no cells.
        String partial = "{\"params\":{\"modelNumber\":\"M001\",\"datasetNumber\":\"DS01\",\"data\":[{\"Entity\":\"E011\"},{\"Account\":\"A300\"}]}}";
        // Only Entity and Account are given, without Version, DataType and BudgetPeriod, and the
        // answer is an empty array, not an error.
        assertEquals("[]", new DataQueryToolV2Action().invokeAction("q", Map.of("params", partial)).get("result"));
    }
}
