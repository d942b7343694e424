/*
 * Checks DataQueryToolV3Action against the sample data loaded before each test. input wraps one
 * cell's dimension members and any extra options into the nested JSON string the action reads.
 * query runs the action on a BUDGET/BGT/2026Q1 cell and parses the JSON text in its "result"
 * entry. values flattens a list of child nodes into member-to-value pairs for one dimension. The
 * tests cover drilling into a rule cell under a cell cap, per-dimension aggregation children at a
 * trace level, and the exact messages for inputs that cannot be queried.
 */
package kd.epm.eb.ai.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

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

class DataQueryToolV3ActionTest {

    /**
     * Every test reads the sample store, so it is loaded again before each one; the expected
     * numbers below all come from it.
     */
    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * The action's "params" entry is a JSON string whose own "params" object holds modelNumber, a
     * one-element data list and the extras. The extras are copied first, so a same-named extra key
     * is always overwritten by modelNumber or data.
     */
    private static Map<String, String> input(Map<String, String> cell, Map<String, Object> extra) {
        Map<String, Object> params = new HashMap<>(extra);
        params.put("modelNumber", "M001");
        params.put("data", List.of(cell));
        return Map.of("params", JsonUtils.getJsonString(Map.of("params", params)));
    }

    /** One cell of BUDGET/BGT/2026Q1; the dataset comes from the account. */
    private static JsonNode query(String entity, String account, Map<String, Object> extra) {
        Map<String, String> cell = Map.of("Entity", entity, "Account", account, "Version", "BUDGET", "DataType", "BGT", "BudgetPeriod", "2026Q1");
        // invokeAction returns a map whose "result" entry is JSON text, not a tree, so it is
        // parsed before the assertions walk it.
        return JsonUtils.readTree(new DataQueryToolV3Action().invokeAction("q", input(cell, extra)).get("result"));
    }

    private static Map<String, String> values(JsonNode children, String dimension) {
        Map<String, String> values = new HashMap<>();
        // Children are keyed by their member on the given dimension; if two children shared a
        // member, the later one's value would replace the earlier.
        children.forEach(child -> values.put(child.get("path").get("data").get(dimension).asText(), child.get("value").asText()));
        return values;
    }

    @Test
    void drillsARuleCellWithinMaxCellSize() {
        // With maxCellSize 4, the A200 cell and its two rule children use three of the four cells,
        // so only one is left for the next drill step.
        JsonNode result = query("E01", "A200", Map.of("maxCellSize", 4));
        assertEquals(1, result.size());
        JsonNode cell = result.get(0);
        assertEquals("DS01", cell.get("path").get("datasetNumber").asText());
        // 450 is the rule's first operand minus its second, 1200 - 750, as the ruleStr below
        // spells out.
        assertEquals("450", cell.get("value").asText());
        assertEquals("RULE", cell.get("cellType").asText());
        assertEquals("=${R001#1}-${R001#2}", cell.get("rule").get("ruleStr").asText());
        JsonNode children = cell.get("rule").get("children");
        assertEquals(Map.of("A100", "1200", "A300", "750"), values(children, "Account"));
        JsonNode revenue = children.get(0);
        assertEquals("R001#1", revenue.get("rid").asText());
        Set<String> combinations = new TreeSet<>();
        // Each extra combination is flattened to "version/dataType=value" and gathered in a sorted
        // set, so the order of the JSON array does not matter.
        revenue.get("otherCombinationList").forEach(c -> combinations.add(c.get("versionNumber").asText() + "/" + c.get("dataTypeNumber").asText() + "=" + c.get("value").asText()));
        assertEquals(Set.of("BUDGET/ACT=580", "FORECAST/BGT=860"), combinations);
        // One cell of the budget is left, too few for the two Entity children of E01, so drilling stops.
        revenue.get("aggregationDim").forEach(dim -> assertEquals(0, dim.get("children").size()));
    }

    @Test
    void traceLevelDrillsEveryAggregationDim() {
        // Here traceLevel 1 is given and maxCellSize is not, so every aggregation dimension of the
        // cell gets its children.
        JsonNode cell = query("E01", "A100", Map.of("traceLevel", 1)).get(0);
        Map<String, JsonNode> dims = new HashMap<>();
        cell.get("aggregationDim").forEach(dim -> dims.put(dim.get("dimNumber").asText(), dim.get("children")));
        // 800 + 400 = 1200, the same A100 value for E01 that the rule child showed in the test
        // above.
        assertEquals(Map.of("E011", "800", "E012", "400"), values(dims.get("Entity"), "Entity"));
        // A103 is listed with its own value and its SKIP aggregation type.
        assertEquals(Map.of("A101", "900", "A102", "300", "A103", "70"), values(dims.get("Account"), "Account"));
        // A101 and A102 add up to A100 (900 + 300 = 1200) and carry "+", while A103's 70 is left
        // out of the sum and carries "~".
        dims.get("Account").forEach(child -> assertEquals("A103".equals(child.get("path").get("data").get("Account").asText()) ? "~" : "+",
                child.get("aggType").asText()));
    }

    @Test
    void inputsThatCannotBeQueriedGiveTheCodesMessages() {
        // An empty params string fails with KDBizException, while a cell with no Account member
        // and a cell with an unknown Account member fail with IllegalArgumentException; the second
        // message has the unknown member number appended.
        assertEquals("入参为空，请检查。", assertThrows(KDBizException.class,
                () -> new DataQueryToolV3Action().invokeAction("q", Map.of("params", ""))).getMessage());
        assertEquals("科目维度成员不存在。", assertThrows(IllegalArgumentException.class,
                () -> new DataQueryToolV3Action().invokeAction("q", input(Map.of("Entity", "E01"), Map.of()))).getMessage());
        assertEquals("科目维度成员不存在:A999", assertThrows(IllegalArgumentException.class,
                () -> new DataQueryToolV3Action().invokeAction("q", input(Map.of("Account", "A999"), Map.of()))).getMessage());
    }
}
