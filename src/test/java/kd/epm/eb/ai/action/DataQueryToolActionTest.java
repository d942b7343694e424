/*
 * Checks DataQueryToolAction against the sample data: cell values and types, aggregation
 * dimensions, formulas and descriptions, which cells a rule's range covers, and the answers for
 * inputs that yield no cells. Each test builds a request through query and reads the result into a
 * map keyed by entity and account.
 */
package kd.epm.eb.ai.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.JsonUtils;

class DataQueryToolActionTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * Each comma-separated entity or account becomes its own one-entry map, and Version, DataType
     * and BudgetPeriod are added once, so query("E01,E011", "A100,A200,A300", "2026Q1") sends 2 +
     * 3 + 3 = 8 maps and asks for every entity and account pair.
     */
    private static String query(String entities, String accounts, String period) {
        List<Map<String, String>> data = new ArrayList<>();
        for (String entity : entities.split(",")) {
            data.add(Map.of("Entity", entity));
        }
        for (String account : accounts.split(",")) {
            data.add(Map.of("Account", account));
        }
        data.add(Map.of("Version", "BUDGET"));
        data.add(Map.of("DataType", "BGT"));
        data.add(Map.of("BudgetPeriod", period));
        String params = JsonUtils.getJsonString(Map.of("params", Map.of("modelNumber", "M001", "datasetNumber", "DS01", "data", data)));
        // The request object sits under "params" inside JSON text that is itself passed under the
        // "params" key, and the answer is the "result" entry of the returned map.
        return new DataQueryToolAction().invokeAction("q", Map.of("params", params)).get("result");
    }

    /** "Entity/Account" -> cell. */
    private static Map<String, JsonNode> cells(String result) {
        Map<String, JsonNode> cells = new HashMap<>();
        JsonUtils.readTree(result).forEach(cell -> {
            JsonNode data = cell.get("path").get("data");
            // A second cell with the same entity and account replaces the first, so a size check
            // also shows that no pair came back twice.
            cells.put(data.get("Entity").asText() + "/" + data.get("Account").asText(), cell);
        });
        return cells;
    }

    /**
     * Calls get on aggregationDim directly, so a cell without that key ends the test with a
     * NullPointerException; the checks below thus also require the key.
     */
    private static Set<String> dimNumbers(JsonNode cell) {
        Set<String> numbers = new HashSet<>();
        cell.get("aggregationDim").forEach(dim -> numbers.add(dim.get("dimNumber").asText()));
        return numbers;
    }

    @Test
    void queriesCellsWithTheirTypes() {
        Map<String, JsonNode> cells = cells(query("E01,E011", "A100,A200,A300", "2026Q1"));
        // Two entities times three accounts gives 6 cells.
        assertEquals(6, cells.size());
        // E011 600+200 and E012 300+100; A103 aggregates with SKIP and is left out.
        JsonNode revenue = cells.get("E01/A100");
        // E01 adds E011's 800 and E012's 400, giving 1200, even though E012 is not in the request.
        assertEquals("1200", revenue.get("value").asText());
        assertEquals("AGG", revenue.get("cellType").asText());
        assertEquals(Set.of("Entity", "Account"), dimNumbers(revenue));
        assertEquals("", revenue.get("formula").asText());
        assertEquals("M001", revenue.get("path").get("modelNumber").asText());
        assertEquals("DS01", revenue.get("path").get("datasetNumber").asText());
        assertEquals("800", cells.get("E011/A100").get("value").asText());
        // E011/A100 aggregates only along Account, while E01/A100 above aggregates along both
        // Entity and Account.
        assertEquals(Set.of("Account"), dimNumbers(cells.get("E011/A100")));
        assertEquals("科目", cells.get("E011/A100").get("aggregationDim").get(0).get("dimName").asText());
        JsonNode margin = cells.get("E01/A200");
        assertEquals("450", margin.get("value").asText());
        assertEquals("RULE", margin.get("cellType").asText());
        assertEquals("毛利=${A1000}-${A1001}", margin.get("formula").asText());
        // A rule cell has an empty aggregationDim list rather than none.
        assertEquals(0, margin.get("aggregationDim").size());
        JsonNode cost = cells.get("E011/A300");
        assertEquals("500", cost.get("value").asText());
        assertEquals("INPUT", cost.get("cellType").asText());
        assertEquals("科目:营业成本,预算期间:2026年一季度,数据类型:预算数,组织:上海公司,版本:预算版", cost.get("description").asText());
    }

    @Test
    void onlyCellsInsideTheRuleRangeAreRuleCells() {
        // R002 (A500 = A200 - A400) covers E01 and all below it, except the removed E012; E021 lies outside.
        Map<String, JsonNode> cells = cells(query("E01,E011,E012,E021", "A500", "2026Q1"));
        assertEquals("RULE", cells.get("E01/A500").get("cellType").asText());
        assertEquals("营业利润=${A1000}-${A1001}", cells.get("E011/A500").get("formula").asText());
        // E012 is removed from R002's range, so it stays INPUT although its parent E01 is a RULE
        // cell.
        assertEquals("INPUT", cells.get("E012/A500").get("cellType").asText());
        assertEquals("INPUT", cells.get("E021/A500").get("cellType").asText());
        assertEquals("50", cells.get("E021/A500").get("value").asText());
    }

    @Test
    void inputsWithoutCellsGiveTheCodesAnswers() {
        // A period with no data gives an empty JSON array rather than an error.
        assertEquals("[]", query("E011", "A300", "2026Q2"));
        // Whitespace-only params count as empty, and params whose inner "params" is an array get a
        // different message.
        assertEquals("入参为空，请检查。", assertThrows(KDBizException.class,
                () -> new DataQueryToolAction().invokeAction("q", Map.of("params", " "))).getMessage());
        assertEquals("入参不正确，请检查。", assertThrows(KDBizException.class,
                () -> new DataQueryToolAction().invokeAction("q", Map.of("params", "{\"params\":[1]}"))).getMessage());
    }
}
