/*
 * Checks EpmToolServiceImpl: its template list, its template structures and the cell relation
 * trees it builds, all kept in a cache under a session id. Every test loads the sample data and
 * takes a fresh session id from GlobalIdUtil, so no test sees another test's cache. A cell node
 * has type RULE when a formula over its children gives its value. It has type AGG when its
 * children come along an aggregation dimension. A node can later be looked up by id and parent id
 * in the same session, and that lookup fills in the children left empty at first.
 */
package kd.epm.eb.ai.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import host.Store;
import kd.epm.eb.ai.exception.WorkflowExecutionException;
import kd.epm.eb.ai.pojo.CellRelationNode;
import kd.epm.eb.ai.pojo.CellRelationPojo;
import kd.epm.eb.ai.pojo.EpmMcpTemplate;
import kd.epm.eb.ai.pojo.TemplateStructurePojo;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.common.utils.GlobalIdUtil;

class EpmToolServiceImplTest {

    /**
     * One full member combination over template 6001's four dimensions; the cell it names is a
     * rule over two children.
     */
    private static final Map<String, String> GROSS_PROFIT_OF_SHANGHAI =
            Map.of("Entity", "E011", "Account", "A200", "BudgetPeriod", "2026Q1", "Version", "BUDGET");

    /**
     * JUnit 5 makes a new test instance per test by default, so each test also gets its own
     * service object.
     */
    private final EpmToolServiceImpl service = new EpmToolServiceImpl();

    private String sessionId;

    @BeforeEach
    void load() {
        SampleData.load();
        // The fresh id keeps each test's session cache apart from the others.
        sessionId = "epm-tool-" + GlobalIdUtil.genGlobalLongId();
    }

    /**
     * Cell values come back as strings and are compared as strings.
     */
    private static List<String> values(List<CellRelationNode> nodes) {
        return nodes.stream().map(CellRelationNode::getValue).collect(Collectors.toList());
    }

    @Test
    void templateListFollowsTheSetting() {
        // With the sample setting, an empty argument lists templates 6001 and 6002.
        assertEquals(List.of("6001", "6002"),
                service.queryTemplateList("").stream().map(EpmMcpTemplate::getTemplateId).collect(Collectors.toList()));
        // Changing EPM_TOOL_USER_TEMPLATE_IDS changes the next list, so the setting is read at
        // call time rather than kept from the first call.
        for (Map<String, Object> param : Store.get().rows("eb_param")) {
            if ("EPM_TOOL_USER_TEMPLATE_IDS".equals(param.get("number"))) {
                param.put("value", "6003");
            }
        }
        List<EpmMcpTemplate> templates = service.queryTemplateList("");
        assertEquals(1, templates.size());
        assertEquals("销量表", templates.get(0).getTemplateName());
    }

    @Test
    void templateStructuresAreReturnedAndCachedInTheSession() {
        // The dimensions are compared as a set, so their order does not matter.
        List<DimsItem> dims = service.queryTemplateStructureByTemplateId(sessionId, "6001");
        assertEquals(Set.of("Entity", "Version", "BudgetPeriod", "Account"),
                dims.stream().map(DimsItem::getDimNumber).collect(Collectors.toSet()));
        // The first query stores the structure in the session cache under the template id.
        assertTrue(service.getEpmToolSessionCachePojo(sessionId).getTemplateStructureCachePojoMap().containsKey("6001"));

        // Each id in the list is answered on its own: the missing 9999 gets an exceptionString in
        // its slot instead of failing the whole call.
        List<TemplateStructurePojo> list = service.queryTemplateStructureByTemplateIdList(sessionId, List.of("6003", "9999"))
                .getTemplateStructurePojoList();
        assertTrue(list.get(0).getTemplateDimsItemList().stream().anyMatch(dim -> "Product".equals(dim.getDimNumber())));
        assertEquals("指定模板不存在，请检查。", list.get(1).getExceptionString());
        // The cache holds 6001 and 6003; the failed 9999 is not stored, which is why the size is 2
        // and not 3.
        assertEquals(2, service.getEpmToolSessionCachePojo(sessionId).getTemplateStructureCachePojoMap().size());
        // A blank session id is refused with IllegalArgumentException.
        assertEquals("会话ID不能为空",
                assertThrows(IllegalArgumentException.class, () -> service.getEpmToolSessionCachePojo(" ")).getMessage());
    }

    @Test
    void cellRelationsFromATemplateCarryTheCubesValues() {
        // Trace: the rule is the first child minus the second, and 800 - 500 gives the value 300.
        CellRelationNode grossProfit = service.getCellRelationNodeByDimAndMemberMap(sessionId, "6001", GROSS_PROFIT_OF_SHANGHAI);
        assertEquals("RULE", grossProfit.getCellType());
        assertEquals("300", grossProfit.getValue());
        assertEquals("=${R001#1}-${R001#2}", grossProfit.getRule().getRuleStr());
        assertEquals(List.of("800", "500"), values(grossProfit.getRule().getChildren()));

        // For the E012 A300 cell, the full list holds the requested cell, 300, and then a node
        // valued 250.
        CellRelationPojo pojo = service.getCellRelationPojoByDimAndMemberMapList(sessionId, "6001",
                List.of(Map.of("Entity", "E012", "Account", "A300", "BudgetPeriod", "2026Q1", "Version", "BUDGET")));
        assertEquals(List.of("300", "250"), values(pojo.getFullCellRelationNodeList()));
        // The first id-and-parent entry has the id of the second node of the full list.
        assertEquals(pojo.getFullCellRelationNodeList().get(1).getId(), pojo.getCellIdAndParentIdPojoList().get(0).getId());
        // This method leaves idCellMap null.
        assertNull(pojo.getIdCellMap());
    }

    @Test
    void cellRelationsFromAModelNumberAggregateTheChildren() {
        // Asking through the model needs a member for every one of the model's dimensions,
        // including DataType and Product.
        Map<String, String> revenueOfEastChina = Map.of("Entity", "E01", "Account", "A100", "BudgetPeriod", "2026Q1",
                "Version", "BUDGET", "DataType", "BGT", "Product", "P01");
        CellRelationNode revenue = service.getCellRelationByModelDimAndMemberMapList(sessionId, "M001", List.of(revenueOfEastChina))
                .getFullCellRelationNodeList().get(0);
        // E01's revenue is an aggregate along Entity: its children are 800 and 400, which add up
        // to 1200 here.
        assertEquals("AGG", revenue.getCellType());
        assertEquals("1200", revenue.getValue());
        assertEquals("Entity", revenue.getAggregationDim().get(0).getDimNumber());
        assertEquals(List.of("800", "400"), values(revenue.getAggregationDim().get(0).getChildren()));

        // Leaving dimensions out throws WorkflowExecutionException, whose message starts with the
        // DATA_QUERY_RESULT_EMPTY code.
        WorkflowExecutionException incomplete = assertThrows(WorkflowExecutionException.class, () -> service
                .getCellRelationByModelDimAndMemberMapList(sessionId, "M001", List.of(Map.of("Entity", "E011", "Account", "A100"))));
        assertTrue(incomplete.getMessage().startsWith("[DATA_QUERY_RESULT_EMPTY] 维度组合不完整："));
    }

    @Test
    void expandingANodeOfTheSessionFillsItsChildren() {
        // A rule child comes back with its aggregation children still empty.
        CellRelationNode grossProfit = service.getCellRelationNodeByDimAndMemberMap(sessionId, "6001", GROSS_PROFIT_OF_SHANGHAI);
        CellRelationNode revenue = grossProfit.getRule().getChildren().get(0);
        assertTrue(revenue.getAggregationDim().get(0).getChildren().isEmpty());

        // Looking the child up by id and parent id returns the root of its tree, with that child
        // now expanded.
        CellRelationNode root = service.getCellRelationNodeByIdAndParentId(sessionId, revenue.getId(), revenue.getParentId());
        assertEquals(grossProfit.getId(), root.getId());
        CellRelationNode expanded = root.getRule().getChildren().get(0);
        // After expansion, E011's revenue shows three children.
        assertEquals(List.of("600", "200", "50"), values(expanded.getAggregationDim().get(0).getChildren()));

        // The pojo form of the same lookup gives a single node in its full list.
        CellRelationPojo pojo = service.getCellRelationPojoByIdAndParentId(sessionId, revenue.getId(), revenue.getParentId());
        assertEquals(1, pojo.getFullCellRelationNodeList().size());
        // An unknown node gives IllegalArgumentException, and the message names both the id and
        // the parentId.
        assertEquals("未找到节点。(id:1,parentId:2)", assertThrows(IllegalArgumentException.class,
                () -> service.getCellRelationNodeByIdAndParentId(sessionId, "1", "2")).getMessage());
    }
}
