/*
 * Checks globalIdCreate and modelQuery in both services on the sample data. Ids come back as
 * decimal strings of positive longs, and two calls in a row, one on each service, give different
 * values. modelQuery answers for the default user when the request has no userId, and for the
 * given user when it has one.
 */
package kd.epm.eb.ai.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import kd.epm.eb.ai.vo.model.query.rs.ModelItem;

class ChatbiModelAndIdTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    @Test
    void globalIdCreateGivesNewIds() {
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().globalIdCreate(Collections.emptyMap());
        // Success leaves an empty error_code.
        assertEquals("", result.get("error_code"));
        String first = (String) result.get("data");
        String second = new BgmChatbiServiceImpl().globalIdCreate(Collections.emptyMap());
        // parseLong throws on anything but a decimal long, so this line also checks the id's form.
        assertTrue(Long.parseLong(first) > 0);
        assertNotEquals(first, second);
    }

    @Test
    @SuppressWarnings("unchecked")
    void modelQueryListsTheModelsTheUserAdministers() {
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().modelQuery(Collections.emptyMap());
        List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("modelItemList");
        assertEquals(1, items.size());
        assertEquals("M001", items.get(0).get("modelNumber"));

        // A userId passed in the request as a string selects that user's models instead.
        List<ModelItem> other = new BgmChatbiServiceImpl().modelQuery(Map.of("userId", "1002")).getModelItemList();
        assertEquals(1, other.size());
        assertEquals("M002", other.get(0).getModelNumber());
    }
}
