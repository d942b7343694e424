/*
 * Checks queryDimensionMembers of EbCharbiRestfulServiceImpl against the sample data that
 * SampleData.load puts in the Store. The first test reads one page of a template's default view,
 * along with the tree and the view list that come with it. The second puts a userId into the store
 * context so the rows follow that user's read permission. It also checks the messages for a
 * dimension with nothing readable and for a blank model number. Results are plain maps, and field
 * unpacks the lists under their data entry.
 */
package kd.epm.eb.ai.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import host.Store;

class ChatbiDimensionMembersTest {

    /**
     * Runs before each test so that every test starts from the data SampleData.load sets up,
     * whatever an earlier test changed.
     */
    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * Casts data to a map and its listKey entry to a list of maps, then takes each item's key as a
     * String; a missing entry throws NullPointerException and a non-string value throws
     * ClassCastException, and either one fails the test.
     */
    @SuppressWarnings("unchecked")
    private static List<String> field(Map<String, Object> result, String listKey, String key) {
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        return ((List<Map<String, Object>>) data.get(listKey)).stream().map(item -> (String) item.get(key)).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryDimensionMembersPagesTheMembersOfTheDefaultView() {
        // Template 6001 (DS01) groups Entity views EV01 (the default) and EV02; EV01 has 5 members below the root.
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().queryDimensionMembers(Map.of(
                "modelNumber", "M001", "dimNumber", "Entity", "templateId", "6001", "start", 2, "length", 2));
        // A successful call leaves an empty string, not null, in error_message.
        assertEquals("", result.get("error_message"));
        // total counts all 5 members below the root, not the 2 rows of this page.
        assertEquals(5, ((Map<String, Object>) result.get("data")).get("total"));
        // If the view lists E01, E011, E012, E02 and one more, then start 2 with length 2 picks
        // the members at indexes 2 and 3, counted from zero, which gives E012 and E02.
        assertEquals(List.of("E012", "E02"), field(result, "rows", "number"));
        // The tree does not list the page's rows one for one: E012 is missing, while its parent
        // E01 is there.
        assertEquals(List.of("Entity", "E01", "E02"), field(result, "tree", "number"));
        // The root's parentId may be null, so nulls become empty strings before the comparison;
        // E01 and E02 share parent 4100, which puts both under the root.
        assertEquals(List.of("", "4100", "4100"), field(result, "tree", "parentId").stream().map(id -> id == null ? "" : id).collect(Collectors.toList()));
        // views lists every view the template groups, with the default EV01 first.
        assertEquals(List.of("EV01", "EV02"), field(result, "views", "number"));
    }

    @Test
    void queryDimensionMembersKeepsToTheUsersReadPermissionAndGivesTheCodesMessages() {
        // User 1002 may read E01 (its own record) and A100 (its group's record) on M001, nothing of Version.
        Store.get().context().put("userId", 1002);
        // One service object serves all four queries, and the userId put just above applies to
        // each of them.
        EbCharbiRestfulServiceImpl service = new EbCharbiRestfulServiceImpl();
        Map<String, Object> entity = service.queryDimensionMembers(Map.of("modelNumber", "M001", "dimNumber", "Entity", "templateId", "6001"));
        // Reading E01 brings its children E011 and E012, so a record on a member reaches the
        // members below it.
        assertEquals(List.of("E01", "E011", "E012"), field(entity, "rows", "number"));
        // E02 drops out of the tree because the user cannot read it.
        assertEquals(List.of("Entity", "E01"), field(entity, "tree", "number"));
        Map<String, Object> account = service.queryDimensionMembers(Map.of("modelNumber", "M001", "dimNumber", "Account", "templateId", "6001"));
        // The group's record on A100 brings A101 to A103 along with it.
        assertEquals(List.of("A100", "A101", "A102", "A103"), field(account, "rows", "number"));
        Map<String, Object> version = service.queryDimensionMembers(Map.of("modelNumber", "M001", "dimNumber", "Version", "templateId", "6001"));
        // With no readable member of Version, the call answers with a message rather than with
        // empty rows.
        assertEquals("用户对该维度无任何维度成员读权限。", version.get("error_message"));
        Map<String, Object> blank = service.queryDimensionMembers(Map.of("modelNumber", "", "dimNumber", "Entity", "templateId", "6001"));
        // A blank modelNumber is reported in error_message; no exception is thrown.
        assertEquals("体系编码不能为空。", blank.get("error_message"));
    }
}
