/*
 * Checks TemplateToolAction, which describes the template of the report opened on a page: the
 * template, model and dataset numbers, plus one entry per dimension with its partition, members
 * and current member. describe runs the action and parses the "result" JSON, and numbers gathers
 * memberNumber values into a sorted set. A second test pins the messages for a blank page id, an
 * unknown page and a page that is not a report instance.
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
import host.Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.JsonUtils;

class TemplateToolActionTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    private static JsonNode describe(Map<String, String> input) {
        return JsonUtils.readTree(new TemplateToolAction().invokeAction("t", input).get("result"));
    }

    private static Set<String> numbers(JsonNode members) {
        Set<String> numbers = new TreeSet<>();
        members.forEach(member -> numbers.add(member.get("memberNumber").asText()));
        return numbers;
    }

    @Test
    void describesTheReportOpenOnThePage() {
        // PAGE_ID is given directly here; the error test below also passes it inside a gaiParams
        // JSON string.
        JsonNode result = describe(Map.of("PAGE_ID", "report-page-8001"));
        assertEquals("T001", result.get("templateNumber").asText());
        assertEquals("M001", result.get("modelNumber").asText());
        assertEquals("DS01", result.get("datasetNumber").asText());
        Map<String, JsonNode> dims = new HashMap<>();
        List<String> partitions = new ArrayList<>();
        // dims is iterated in array order, so the partitions list records the order the action
        // emits them in.
        result.get("dims").forEach(dim -> {
            dims.put(dim.get("dimNumber").asText(), dim);
            partitions.add(dim.get("partition").asText());
        });
        // Hidden first, then page, then row/column; the budget period is left out.
        assertEquals(List.of("HIDE", "PAGE", "PAGE", "ROW_OR_COL"), partitions);
        assertEquals(Set.of("DataType", "Entity", "Version", "Account"), dims.keySet());
        assertEquals("HIDE", dims.get("DataType").get("partition").asText());
        assertEquals("BGT", dims.get("DataType").get("currentMemberNumber").asText());
        // The page's Entity range is open; its current member is the one picked in its F7.
        assertEquals("PAGE", dims.get("Entity").get("partition").asText());
        // An open range yields an empty member list, yet the current member's name is still filled
        // in from the page.
        assertEquals(Set.of(), numbers(dims.get("Entity").get("members")));
        assertEquals("上海公司", dims.get("Entity").get("currentMemberName").asText());
        // The Version variable takes the value of the page's task.
        assertEquals(Set.of("BUDGET"), numbers(dims.get("Version").get("members")));
        assertEquals("BUDGET", dims.get("Version").get("currentMemberNumber").asText());
        assertEquals("ROW_OR_COL", dims.get("Account").get("partition").asText());
        assertEquals(Set.of("A100", "A101", "A102", "A103", "A200", "A300", "A400", "A500", "A600"),
                numbers(dims.get("Account").get("members")));
        // The key is present with empty text; if it were absent, get would return null and asText
        // would throw.
        assertEquals("", dims.get("Account").get("currentMemberNumber").asText());
    }

    @Test
    void pagesThatCannotBeDescribedGiveTheCodesMessages() {
        assertEquals("未获取到打开的报表，请检查。",
                assertThrows(KDBizException.class, () -> describe(Map.of("PAGE_ID", ""))).getMessage());
        // An unknown page id is echoed inside the message.
        assertEquals("未找到指定页面：nowhere。",
                assertThrows(KDBizException.class, () -> describe(Map.of("gaiParams", "{\"PAGE_ID\":\"nowhere\"}"))).getMessage());
        // A page row with only an id is added to the eb_reportpage rows, so the page is found but
        // carries nothing that makes it a report instance. It is added after the sample load,
        // because that load runs before each test.
        Map<String, Object> listPage = new HashMap<>();
        listPage.put("id", "page-list");
        Store.get().rows("eb_reportpage").add(listPage);
        assertEquals("请在预算报表实例界面打开。",
                assertThrows(KDBizException.class, () -> describe(Map.of("PAGE_ID", "page-list"))).getMessage());
    }
}
