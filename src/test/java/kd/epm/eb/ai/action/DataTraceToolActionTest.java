/*
 * Checks DataTraceToolAction, which takes a list of DS01 cells and, for each one, returns the
 * items the cell traces to, one array per input cell and in the same order. cell builds one
 * request entry with model, dataset, trace dimension and member path. trace sends the cells as a
 * JSON "params" string and parses the "result" JSON. items turns each traced item into "id
 * member=value cellType" text, so whole arrays, order included, can be compared in a single
 * assertion.
 */
package kd.epm.eb.ai.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.JsonUtils;

class DataTraceToolActionTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /** A DS01 cell of BUDGET/BGT/2026Q1 traced on traceDim. */
    private static Map<String, Object> cell(String entity, String account, String traceDim) {
        // A HashMap is used because traceDim may be null, which Map.of would reject with an
        // exception.
        Map<String, Object> cell = new HashMap<>();
        cell.put("modelNumber", "M001");
        cell.put("datasetNumber", "DS01");
        cell.put("traceDim", traceDim);
        cell.put("path", Map.of("Entity", entity, "Account", account, "Version", "BUDGET", "DataType", "BGT", "BudgetPeriod", "2026Q1"));
        return cell;
    }

    @SafeVarargs
    private static JsonNode trace(Map<String, Object>... cells) {
        // Arrays.asList keeps the argument order, so result.get(i) is the trace of the i-th cell
        // given.
        String params = JsonUtils.getJsonString(Map.of("params", Arrays.asList(cells)));
        return JsonUtils.readTree(new DataTraceToolAction().invokeAction("t", Map.of("params", params)).get("result"));
    }

    /** "id member=value cellType" per traced item, the member on the given dimension. */
    private static List<String> items(JsonNode items, String dimension) {
        // Items are streamed in array order, and the List comparison therefore checks both their
        // ids and their order.
        return StreamSupport.stream(items.spliterator(), false)
                .map(item -> item.get("id").asText() + " " + item.get("path").get("data").get(dimension).asText()
                        + "=" + item.get("value").asText() + " " + item.get("cellType").asText())
                .collect(Collectors.toList());
    }

    @Test
    void tracesChildrenOnTheTraceDimAndTheRuleMembers() {
        JsonNode result = trace(cell("E01", "A100", "Entity"), cell("E011", "A200", "Entity"));
        // Ids are numbered per cell from A1000 up; E01's A100 is split on Entity into 800 + 400.
        assertEquals(List.of("A1000 E011=800 AGG", "A1001 E012=400 AGG"), items(result.get(0), "Entity"));
        // A200 is computed by R001 (A200 = A100 - A300), so its right-hand members are returned.
        assertEquals(List.of("A1000 A100=800.00 AGG", "A1001 A300=500.00 INPUT"), items(result.get(1), "Account"));
        // The second item of the second cell's trace is A300, the rule operand that is input data
        // rather than an aggregate.
        JsonNode cost = result.get(1).get(1);
        assertEquals("DS01", cost.get("path").get("datasetNumber").asText());
        // The description pairs each dimension's display name with the member's display name,
        // joined by commas.
        assertEquals("科目:营业成本,预算期间:2026年一季度,数据类型:预算数,组织:上海公司,版本:预算版", cost.get("description").asText());
    }

    @Test
    void cellsThatCannotBeTracedStayEmpty() {
        assertEquals("入参为空，请检查。", assertThrows(KDBizException.class,
                () -> new DataTraceToolAction().invokeAction("t", Map.of("params", ""))).getMessage());
        // E011 is a leaf, so Entity is no trace dimension of the first cell; the second has no traceDim.
        JsonNode result = trace(cell("E011", "A300", "Entity"), cell("E01", "A100", null), cell("E011", "A100", "Account"));
        // No trace dimension and no traceDim both give an empty array rather than an error, so the
        // other cells are still answered.
        assertEquals(0, result.get(0).size());
        assertEquals(0, result.get(1).size());
        // 600 + 200 = 800, E011's A100; A103's 50 is listed among the children although it is not
        // part of that sum.
        assertEquals(List.of("A1000 A101=600 INPUT", "A1001 A102=200 INPUT", "A1002 A103=50 INPUT"), items(result.get(2), "Account"));
    }
}
