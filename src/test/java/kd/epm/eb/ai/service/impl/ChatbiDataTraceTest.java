/*
 * Checks the two chat services that trace a cell and keep the result as a session tree.
 * EbCharbiRestfulServiceImpl answers with plain maps and reports failures as error_code and
 * error_message entries; BgmChatbiServiceImpl answers with DataTraceRs objects and throws
 * KDBizException. dataTrace stores the traced tree under the request's sessionId, and
 * dataNodeTrace continues from a node id of that stored tree; a session written through one
 * service is read through the other. trace builds a one-item request for a cell, and get walks
 * nested maps and lists along a key path.
 */
package kd.epm.eb.ai.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import kd.bos.exception.KDBizException;
import kd.epm.eb.ai.vo.data.trace.rs.DataTraceRs;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.ChildrenItem;

class ChatbiDataTraceTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /** A cell of DS01 in BUDGET/BGT/2026Q1. */
    private static Map<String, Object> trace(String sessionId, String entity, String account, int traceLevel) {
        // Map.of has no fixed iteration order, so the dimension list comes out in varying order;
        // the services must not rely on it.
        List<Map<String, String>> members = new ArrayList<>();
        Map.of("Entity", entity, "Account", account, "Version", "BUDGET", "DataType", "BGT", "BudgetPeriod", "2026Q1")
                .forEach((dim, member) -> members.add(Map.of("dimNumber", dim, "memberNumber", member)));
        return Map.of("sessionId", sessionId, "modelNumber", "M001",
                "items", List.of(Map.of("traceLevel", traceLevel, "dimAndMemberList", members)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> get(Object map, String... keys) {
        Object value = map;
        for (String key : keys) {
            // A key applied to a list is parsed as an index, so "0" takes the first element; a key
            // that is not a number there throws NumberFormatException.
            value = value instanceof List ? ((List<Object>) value).get(Integer.parseInt(key)) : ((Map<String, Object>) value).get(key);
        }
        // The final cast is unchecked, so the path must end on a map.
        return (Map<String, Object>) value;
    }

    @Test
    @SuppressWarnings("unchecked")
    void dataTraceReturnsTheSessionTreeAndTheCellIds() {
        // A200 (E01) = A100 - A300 by rule R001: 1200 - 750.
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().dataTrace(trace("trace-1", "E01", "A200", 1));
        Map<String, Object> cell = get(result, "fullCellRelationList", "0");
        assertEquals(List.of("450", "RULE"), List.of(cell.get("value"), cell.get("cellType")));
        List<Map<String, Object>> children = (List<Map<String, Object>>) get(cell, "rule").get("children");
        // The values are sorted as text, where "1200" comes before "750"; the children's order
        // does not matter.
        assertEquals(List.of("1200", "750"), children.stream().map(child -> (String) child.get("value")).sorted().collect(Collectors.toList()));
        // The matched cell's id is the id of the cell node in the tree, which is what a later
        // dataNodeTrace call takes.
        assertEquals(cell.get("id"), get(result, "cellMatchList", "0").get("id"));

        // E011's A100 adds up A101 and A102; A103 is skipped.
        DataTraceRs rs = new BgmChatbiServiceImpl().dataTrace(trace("trace-2", "E011", "A100", 2));
        BaseRsOrChildItemPojo bgmCell = rs.getFullCellRelationList().get(0);
        assertEquals("800", bgmCell.getValue());
        assertEquals(bgmCell.getId(), rs.getCellMatchList().get(0).getId());
        // Sorted as text these are 200, 50 and 600; only 600 + 200 makes up the 800, and A103's 50
        // is still listed.
        assertEquals(List.of("200", "50", "600"), bgmCell.getAggregationDim().get(0).getChildren().stream()
                .map(ChildrenItem::getValue).sorted().collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dataNodeTraceGoesOnFromANodeOfTheSession() {
        EbCharbiRestfulServiceImpl service = new EbCharbiRestfulServiceImpl();
        // The first trace stores the session "node-1", which the following calls continue from.
        Map<String, Object> first = service.dataTrace(trace("node-1", "E01", "A200", 1));
        // The child with value 750 is the A300 operand of the rule, and its id becomes the node to
        // trace from.
        String costId = (String) ((List<Map<String, Object>>) get(first, "fullCellRelationList", "0", "rule").get("children")).stream()
                .filter(child -> "750".equals(child.get("value"))).findFirst().orElseThrow().get("id");

        // A300 (E01) = E011 500 + E012 250, now traced under the rule cell of the stored session.
        Map<String, Object> next = service.dataNodeTrace(Map.of("sessionId", "node-1", "id", costId, "traceLevel", 2));
        assertEquals(costId, get(next, "cellMatchList", "0").get("id"));
        // The reply is the whole session tree from its root, so the drilled node is looked up
        // again among the rule's children.
        Map<String, Object> cost = ((List<Map<String, Object>>) get(next, "fullCellRelationList", "0", "rule").get("children")).stream()
                .filter(child -> costId.equals(child.get("id"))).findFirst().orElseThrow();
        // The node now carries its Entity split, E012 250 and E011 500, sorted here as text.
        assertEquals(List.of("250", "500"), ((List<Map<String, Object>>) get(cost, "aggregationDim", "0").get("children")).stream()
                .map(child -> (String) child.get("value")).sorted().collect(Collectors.toList()));

        // GET_NODE_INFO returns only the stored node itself; its aggregation children are null
        // rather than traced again.
        DataTraceRs info = new BgmChatbiServiceImpl().dataNodeTrace(Map.of("sessionId", "node-1", "id", costId, "queryType", "GET_NODE_INFO"));
        assertEquals(1, info.getFullCellRelationList().size());
        assertEquals("750", info.getFullCellRelationList().get(0).getValue());
        assertNull(info.getFullCellRelationList().get(0).getAggregationDim().get(0).getChildren());
    }

    @Test
    void blankSessionIdOrUnknownNodeOrMemberGivesTheCodesMessage() {
        // The REST-style service turns a blank sessionId into error fields instead of throwing.
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().dataTrace(trace(" ", "E01", "A200", 1));
        assertEquals("DATA_TRACE_ERROR", result.get("error_code"));
        assertEquals("会话ID不能为空。", result.get("error_message"));
        // The same blank-sessionId check in BgmChatbiServiceImpl throws, here for dataNodeTrace.
        assertEquals("会话ID不能为空。", assertThrows(KDBizException.class,
                () -> new BgmChatbiServiceImpl().dataNodeTrace(Map.of("sessionId", "", "id", "1"))).getMessage());
        // A node id missing from the session gives a message that names the id.
        assertEquals("会话中不存在该节点：1。", new EbCharbiRestfulServiceImpl()
                .dataNodeTrace(Map.of("sessionId", "unknown-session", "id", "1")).get("error_message"));
        // An unknown member gives a message that names both its dimension and the member.
        assertEquals("Entity 维度下维度成员不存在: E999。", new EbCharbiRestfulServiceImpl()
                .dataTrace(trace("member-1", "E999", "A200", 1)).get("error_message"));
    }
}
