/*
 * Checks memberMatch in both services against an AgentServer started on a free local port for each
 * test. Before each test the sample data is loaded, and the agent_url row of eb_param is pointed
 * at that server. A service that reads this parameter therefore reaches the local server, which is
 * stopped after each test. On blank input, one service gives a coded message and the other throws
 * KDBizException.
 */
package kd.epm.eb.ai.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.AgentServer;
import host.SampleData;
import host.Store;
import kd.bos.exception.KDBizException;
import kd.epm.eb.ai.vo.matchmember.rs.MemberMatchRs;
import kd.epm.eb.ai.vo.reportstructure.rs.MembersItem;

class ChatbiMemberMatchTest {

    /**
     * A new server per test, so every test gets its own port.
     */
    private AgentServer agent;

    @BeforeEach
    void load() throws Exception {
        SampleData.load();
        // Port 0 lets the system choose a free port; getPort gives the one actually bound.
        agent = new AgentServer("stubs/data/sample.json", 0);
        agent.start();
        // The row is changed after the load, so it overrides the value the sample data gives
        // agent_url.
        Store.get().rows("eb_param").stream().filter(row -> "agent_url".equals(row.get("number")))
                .forEach(row -> row.put("value", "http://127.0.0.1:" + agent.getPort()));
    }

    @AfterEach
    void stop() {
        // Stopping releases the port before the next test starts a new server.
        agent.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    void memberMatchGivesTheDimsWhoseMembersTheQuestionNames() {
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().memberMatch(
                Map.of("modelNumber", "M001", "userQuestion", "华东区2026Q1的营业收入是多少"));
        // An empty error_message marks success.
        assertEquals("", result.get("error_message"));
        // Maps each dimension number to its matched member numbers joined with commas; toMap
        // throws on a repeated dimNumber, so each dimension must appear only once.
        Map<String, String> dims = ((List<Map<String, Object>>) result.get("dims")).stream().collect(Collectors.toMap(
                dim -> (String) dim.get("dimNumber"),
                dim -> ((List<Map<String, Object>>) dim.get("members")).stream().map(m -> (String) m.get("memberNumber")).collect(Collectors.joining(","))));
        // 2026Q1 appears literally in the question, while E01 and A100 do not, so those two can
        // only match by name.
        assertEquals(Map.of("Entity", "E01", "Account", "A100", "BudgetPeriod", "2026Q1"), dims);

        // BgmChatbiServiceImpl returns typed objects instead of maps; P01 matches by number, and
        // Account must match through a member name, since no account number is in the question.
        MemberMatchRs rs = new BgmChatbiServiceImpl().memberMatch(Map.of("modelNumber", "M001", "userQuestion", "P01的销量"));
        assertEquals(List.of("Account", "Product"), rs.getDims().stream().map(dim -> dim.getDimNumber()).collect(Collectors.toList()));
        // The second dimension, Product, carries the name of member P01.
        assertEquals(List.of("产品甲"), rs.getDims().get(1).getMembers().stream().map(MembersItem::getMemberName).collect(Collectors.toList()));
    }

    @Test
    void blankModelNumberOrQuestionGivesTheCodesMessage() {
        // A modelNumber of one space is still treated as blank.
        Map<String, Object> result = new EbCharbiRestfulServiceImpl().memberMatch(Map.of("modelNumber", " ", "userQuestion", "营业收入"));
        // This service reports errors as error_code and error_message in the result map.
        assertEquals("MEMBER_MATCH_ERROR", result.get("error_code"));
        assertEquals("体系编码不能为空。", result.get("error_message"));
        // The typed service throws KDBizException instead, here because userQuestion is missing.
        assertEquals("待匹配的文本不能为空。", assertThrows(KDBizException.class,
                () -> new BgmChatbiServiceImpl().memberMatch(Map.of("modelNumber", "M001"))).getMessage());
    }
}
