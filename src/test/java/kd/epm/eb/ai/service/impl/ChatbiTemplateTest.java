/*
 * Checks templateQuery and templateStructureQuery in both services on the sample data.
 * templateQuery keeps the templates whose dataset holds the given dimension members. For a user
 * who is not an administrator, the templates also follow that user's permissions, and here the two
 * services give different lists. templateStructureQuery narrows a template's dimensions to the
 * given members and to the DIM_MEMBERS_MAX_SIZE parameter. On blank input, one service gives a
 * coded message and the other throws KDBizException.
 */
package kd.epm.eb.ai.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleData;
import host.Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.MembersItem;
import kd.epm.eb.ai.vo.template.query.rs.TemplateItem;
import kd.epm.eb.ai.vo.template.structure.rs.TemplateStructureRs;

class ChatbiTemplateTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * Unlike the dimension-members helper, this one reads listKey directly from the map it is
     * given, with no data level, so it works on both the top result and a single dim's map.
     */
    @SuppressWarnings("unchecked")
    private static List<String> numbers(Map<String, Object> result, String listKey, String key) {
        return ((List<Map<String, Object>>) result.get(listKey)).stream().map(item -> (String) item.get(key)).collect(Collectors.toList());
    }

    @Test
    void templateQueryKeepsTheTemplatesWhoseDatasetHoldsTheDims() {
        // Product is only in DS02 (T003); Account A100 lies in DS01 (T001, T002).
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().templateQuery(Map.of("modelNumber", "M001",
                "dimAndMemberList", List.of(Map.of("dimNumber", "Product", "memberNumber", "P01"))));
        assertEquals(List.of("T003"), numbers(result, "templates", "templateNumber"));

        // The typed service answers the same kind of request with a list of TemplateItem; given
        // two members, it keeps T001 and T002.
        List<TemplateItem> templates = new BgmChatbiServiceImpl().templateQuery(Map.of("modelNumber", "M001",
                "dimAndMemberList", List.of(Map.of("dimNumber", "Account", "memberNumber", "A100"),
                        Map.of("dimNumber", "Entity", "memberNumber", "E01")))).getTemplates();
        assertEquals(List.of("T001", "T002"), templates.stream().map(TemplateItem::getTemplateNumber).collect(Collectors.toList()));
    }

    @Test
    void templateQueryOfANonAdministratorFollowsItsPermissions() {
        // User 1002 is no administrator of M001: template users give it T001 (through group 2001) and T003;
        // its member permission records on M001 give it the model's templates in EbCharbi.
        Store.get().context().put("userId", 1002);
        // Without dimAndMemberList, every template the user may reach is returned.
        List<TemplateItem> templates = new BgmChatbiServiceImpl().templateQuery(Map.of("modelNumber", "M001")).getTemplates();
        assertEquals(List.of("T001", "T003"), templates.stream().map(TemplateItem::getTemplateNumber).collect(Collectors.toList()));
        // For the same user this service gives all three templates, so the two services must not
        // be assumed to agree for users who are not administrators.
        assertEquals(List.of("T001", "T002", "T003"),
                numbers(new EbCharbiRestfulServiceImpl().templateQuery(Map.of("modelNumber", "M001")), "templates", "templateNumber"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void templateStructureQueryNarrowsTheDimsToTheGivenMembers() {
        // Lowering DIM_MEMBERS_MAX_SIZE to 2 makes the cut visible; the parameter's value is
        // stored as a string.
        Store.get().rows("eb_param").stream().filter(row -> "DIM_MEMBERS_MAX_SIZE".equals(row.get("number")))
                .forEach(row -> row.put("value", "2"));
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().templateStructureQuery(Map.of("templateId", "6001",
                "dimAndMemberList", List.of(Map.of("dimNumber", "Entity", "memberNumber", "E011"))));
        assertEquals("利润表", result.get("templateName"));
        // Keyed by dimNumber so that each dimension can be checked whatever order dims come in.
        Map<String, Map<String, Object>> dims = ((List<Map<String, Object>>) result.get("dims")).stream()
                .collect(Collectors.toMap(dim -> (String) dim.get("dimNumber"), dim -> dim));
        // Given a member for Entity, that dimension keeps only the given member.
        assertEquals(List.of("E011"), numbers(dims.get("Entity"), "members", "memberNumber"));
        // Account has 9 members on the template, cut to DIM_MEMBERS_MAX_SIZE.
        assertEquals(2, numbers(dims.get("Account"), "members", "memberNumber").size());
        // When members are cut, description starts with a notice that names the limit, followed by
        // a newline and the text the dimension had before.
        assertEquals("维度成员太多，只显示前 2 个。\n预算科目", dims.get("Account").get("description"));

        // Template 6003 holds Product; P02 comes back with its name, so the typed service narrows
        // the same way.
        TemplateStructureRs rs = new BgmChatbiServiceImpl().templateStructureQuery(Map.of("templateId", "6003",
                "dimAndMemberList", List.of(Map.of("dimNumber", "Product", "memberNumber", "P02"))));
        // orElseThrow fails the test if the structure has no Product dimension.
        DimsItem product = rs.getDims().stream().filter(dim -> "Product".equals(dim.getDimNumber())).findFirst().orElseThrow();
        assertEquals(List.of("产品乙"), product.getMembers().stream().map(MembersItem::getMemberName).collect(Collectors.toList()));
    }

    @Test
    void blankModelNumberOrTemplateIdGivesTheCodesMessage() {
        // An empty modelNumber gives TEMPLATE_QUERY_ERROR with a message, not an exception.
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().templateQuery(Map.of("modelNumber", ""));
        assertEquals("TEMPLATE_QUERY_ERROR", result.get("error_code"));
        assertEquals("体系编码不能为空。", result.get("error_message"));
        // A templateId of one space counts as blank, and the typed service throws.
        assertEquals("模板ID不能为空。", assertThrows(KDBizException.class,
                () -> new BgmChatbiServiceImpl().templateStructureQuery(Map.of("templateId", " "))).getMessage());
    }
}
