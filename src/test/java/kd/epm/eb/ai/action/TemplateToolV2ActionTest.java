/*
 * Checks TemplateToolV2Action, which finds a template in three ways: MATCH_TEMPLATE by name,
 * TEMPLATE_ID by id, or PAGE_ID from an open report. It returns the page, hidden and data-area
 * dimensions with their member lists. dims maps each dimension number of a part to its sorted
 * member numbers, and current reads one dimension's current member. The tests also show template
 * matching narrowed by user grants, and an Entity row marked system-current taking the report
 * processes' entities.
 */
package kd.epm.eb.ai.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
import kd.epm.eb.common.utils.base.JsonUtils;

class TemplateToolV2ActionTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    private static JsonNode structure(Map<String, String> input) {
        return JsonUtils.readTree(new TemplateToolV2Action().invokeAction("t", input).get("result"));
    }

    /** Dimension number -> its member numbers, of a {"dims": [...]} part. */
    private static Map<String, Set<String>> dims(JsonNode part) {
        // Later dimensions with the same number would replace earlier ones; each part is expected
        // to list a dimension once.
        Map<String, Set<String>> dims = new HashMap<>();
        part.get("dims").forEach(dim -> {
            Set<String> numbers = new TreeSet<>();
            dim.get("members").forEach(member -> numbers.add(member.get("memberNumber").asText()));
            dims.put(dim.get("dimNumber").asText(), numbers);
        });
        return dims;
    }

    /**
     * Returns null when the part has no entry for that dimension.
     */
    private static String current(JsonNode part, String dimension) {
        for (JsonNode dim : part.get("dims")) {
            if (dimension.equals(dim.get("dimNumber").asText())) {
                return dim.get("currentMemberNumber").asText();
            }
        }
        return null;
    }

    @Test
    void describesTemplatesMatchedByNameGivenByIdAndOpenOnAPage() {
        // The best name match becomes the main result, and any further matches go to
        // otherTemplate, one here.
        JsonNode matched = structure(Map.of("MATCH_TEMPLATE", "利润表"));
        assertEquals("T001", matched.get("templateNumber").asText());
        assertEquals(1, matched.get("otherTemplate").size());
        assertEquals("6002", matched.get("otherTemplate").get(0).get("templateId").asText());

        JsonNode byId = structure(Map.of("TEMPLATE_ID", "6001"));
        // The page's Entity, which the template leaves open, is narrowed to the report processes' entities.
        assertEquals(Set.of("E011", "E012"), dims(byId.get("page")).get("Entity"));
        // The Version variable is expanded to the values it has in tasks and scheme assignments.
        assertEquals(Set.of("BUDGET", "FORECAST"), dims(byId.get("page")).get("Version"));
        assertEquals(Map.of("DataType", Set.of("BGT")), dims(byId.get("hide")));
        JsonNode areas = byId.get("dataArea");
        // Template 6001 has two data areas: the first has accounts on the row and periods on the
        // column, the second only Q1 and Q2 on the column.
        assertEquals(2, areas.size());
        assertEquals(Map.of("Account", Set.of("A100", "A101", "A102", "A103", "A200", "A300")), dims(areas.get(0).get("row")));
        assertEquals(Map.of("BudgetPeriod", Set.of("FY2026", "2026Q1", "2026Q2")), dims(areas.get(0).get("col")));
        assertEquals(Map.of("BudgetPeriod", Set.of("2026Q1", "2026Q2")), dims(areas.get(1).get("col")));

        JsonNode fromPage = structure(Map.of("PAGE_ID", "report-page-8001"));
        assertEquals("E011", current(fromPage.get("page"), "Entity"));
        assertEquals("BUDGET", current(fromPage.get("page"), "Version"));
        assertEquals("BGT", current(fromPage.get("hide"), "DataType"));
        // The system-current budget period lists the whole dimension, with the selected member as current.
        JsonNode col = fromPage.get("dataArea").get(1).get("col");
        // The member list includes the root member "BudgetPeriod" itself, because the whole
        // dimension is listed.
        assertEquals(Set.of("BudgetPeriod", "FY2026", "2026Q1", "2026Q2"), dims(col).get("BudgetPeriod"));
        assertEquals("2026Q1", current(col, "BudgetPeriod"));
    }

    @Test
    void aUserWhoAdministersNoModelOfTheTemplatesMatchesOnlyTemplatesGrantedToThemOrTheirGroup() {
        // Switching the context user to 1002 limits matching to templates granted to that user or
        // their group.
        Store.get().context().put("userId", 1002);
        JsonNode matched = structure(Map.of("MATCH_TEMPLATE", "利润"));
        assertEquals("6001", matched.get("templateId").asText());
        // With a single match, the otherTemplate key is left out entirely rather than sent as an
        // empty array.
        assertNull(matched.get("otherTemplate"));
        // The broader name "表" matches more templates, and 6003 is the extra one this user may
        // see.
        assertEquals("6003", structure(Map.of("MATCH_TEMPLATE", "表")).get("otherTemplate").get(0).get("templateId").asText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSystemCurrentEntityOfADataAreaTakesTheEntitiesOfTheReportProcesses() {
        // The stored structure of the first eb_templateentity row is changed in place, so the
        // action reads the extra row on its next call.
        Map<String, Object> structure = Store.castMap(Store.get().rows("eb_templateentity").get(0).get("structure"));
        Map<String, Object> area = Store.castMap(Store.list(structure.get("areas")).get(1));
        ((List<Object>) area.get("row")).add(Map.of("dimension", "Entity", "syscur", true, "members", List.of()));
        assertEquals(Map.of("Account", Set.of("A400", "A500", "A600"), "Entity", Set.of("E011", "E012")),
                dims(structure(Map.of("TEMPLATE_ID", "6001")).get("dataArea").get(1).get("row")));
    }
}
