/*
 * Checks TemplateToolV3Action with the same three lookups as V2, plus the messages for a missing
 * or blank template id. dims encodes each dimension of a part as one string: the sorted member
 * list, then the current member if there is one. A whole part can then be compared with a single
 * Map.of. The template-id and page-based results differ from V2 in which members are listed, as
 * the assertions show.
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
import host.Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.JsonUtils;

class TemplateToolV3ActionTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    private static JsonNode structure(Map<String, String> input) {
        return JsonUtils.readTree(new TemplateToolV3Action().invokeAction("t", input).get("result"));
    }

    /** Dimension number -> its member numbers and current member, of a {"dims": [...]} part. */
    private static Map<String, String> dims(JsonNode part) {
        Map<String, String> dims = new HashMap<>();
        part.get("dims").forEach(dim -> {
            Set<String> numbers = new TreeSet<>();
            dim.get("members").forEach(member -> numbers.add(member.get("memberNumber").asText()));
            JsonNode current = dim.get("currentMemberNumber");
            // A TreeSet prints as "[a, b]", so for example no members with current E011 becomes
            // "[] E011". A missing currentMemberNumber adds nothing, leaving just the brackets.
            dims.put(dim.get("dimNumber").asText(), numbers + (current == null ? "" : " " + current.asText()));
        });
        return dims;
    }

    @Test
    void describesTemplatesMatchedByNameGivenByIdAndOpenOnAPage() {
        JsonNode matched = structure(Map.of("MATCH_TEMPLATE", "利润"));
        // Unlike V2's numbered otherTemplate check, the main match is checked by id and the extra
        // one by template number.
        assertEquals("6001", matched.get("templateId").asText());
        assertEquals("T002", matched.get("otherTemplate").get(0).get("templateNumber").asText());

        JsonNode byId = structure(Map.of("TEMPLATE_ID", "6001"));
        // V3 also reports the model id, which is 1 in the sample data.
        assertEquals("1", byId.get("modelId").asText());
        // The open Entity range is narrowed to the entities of the template's report processes.
        assertEquals(Map.of("Entity", "[E011, E012]", "Version", "[BUDGET, FORECAST]"), dims(byId.get("page")));
        assertEquals(Map.of("DataType", "[BGT]"), dims(byId.get("hide")));
        // The second data area's row keeps only the accounts its own template range lists.
        assertEquals(Map.of("Account", "[A400, A500, A600]"), dims(byId.get("dataArea").get(1).get("row")));

        // Here the page id comes wrapped in a gaiParams JSON string instead of a PAGE_ID key.
        JsonNode fromPage = structure(Map.of("gaiParams", "{\"PAGE_ID\":\"report-page-8001\"}"));
        // Version and DataType list no members on a page; the current members are the F7 picks.
        assertEquals(Map.of("Entity", "[] E011", "Version", "[] BUDGET"), dims(fromPage.get("page")));
        assertEquals(Map.of("DataType", "[] BGT"), dims(fromPage.get("hide")));
        // Sorted as text, "2026Q1" and "2026Q2" come before the letters of "BudgetPeriod" and
        // "FY2026"; the whole dimension is listed and 2026Q1 is current.
        assertEquals(Map.of("BudgetPeriod", "[2026Q1, 2026Q2, BudgetPeriod, FY2026] 2026Q1"),
                dims(fromPage.get("dataArea").get(0).get("col")));
    }

    @Test
    void missingTemplatesGiveTheCodesMessages() {
        // An id with no template behind it and a whitespace-only id give different messages; blank
        // text counts as no template given.
        assertEquals("指定模板不存在，请检查。",
                assertThrows(KDBizException.class, () -> structure(Map.of("TEMPLATE_ID", "6999"))).getMessage());
        assertEquals("未指定模板，请检查。",
                assertThrows(KDBizException.class, () -> structure(Map.of("TEMPLATE_ID", " "))).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSystemCurrentEntityOfADataAreaTakesTheEntitiesOfTheReportProcesses() {
        // The same in-place change as in the V2 test adds a system-current Entity row with no
        // members to the second data area.
        Map<String, Object> structure = Store.castMap(Store.get().rows("eb_templateentity").get(0).get("structure"));
        Map<String, Object> area = Store.castMap(Store.list(structure.get("areas")).get(1));
        ((List<Object>) area.get("row")).add(Map.of("dimension", "Entity", "syscur", true, "members", List.of()));
        assertEquals(Map.of("Account", "[A400, A500, A600]", "Entity", "[E011, E012]"), dims(structure(Map.of("TEMPLATE_ID", "6001")).get("dataArea").get(1).get("row")));
    }
}
