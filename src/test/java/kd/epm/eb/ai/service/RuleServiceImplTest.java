/*
 * Checks RuleServiceImpl.getChainByNumber, which for a model returns either the chain of rules
 * around one ruleNumber or exactly the rules named in a comma-separated ruleNumbers. Each rule is
 * a map with number, expression, scope, description and parent. The eb_param setting
 * RULE_PRE_MAX_CHAIN_SIZE caps how far back the chain reaches, and the tests change it in the
 * loaded store. Missing rule or model numbers are rejected with their own messages.
 */
package kd.epm.eb.ai.service;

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

class RuleServiceImplTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * The "number" of each rule is cast to String; the order of the returned list is kept.
     */
    private static List<String> numbers(List<Map<String, Object>> chain) {
        return chain.stream().map(rule -> (String) rule.get("number")).collect(Collectors.toList());
    }

    @Test
    void chainOfTheMiddleRuleListsAncestorItselfAndSuccessor() {
        List<Map<String, Object>> chain = RuleServiceImpl.get().getChainByNumber(Map.of("modelNumber", "M001", "ruleNumber", "R002"));
        // R001 feeds R002 and R002 feeds R003, so asking for the middle rule gives its ancestor,
        // itself and its successor.
        assertEquals(List.of("R001", "R002", "R003"), numbers(chain));
        Map<String, Object> middle = chain.get(1);
        // Expressions are written as "Dimension:member" operands.
        assertEquals("Account:A500=Account:A200-Account:A400", middle.get("expression"));
        assertEquals("组织(Entity){华东区(E01).包含所有下级(IncludeAllChildren),Remove(杭州公司(E012))}", middle.get("scope"));
        assertEquals("营业利润=毛利-期间费用", middle.get("description"));
        // The first rule's parent is an empty string, not null; each later rule names the rule
        // before it.
        assertEquals(List.of("", "R001", "R002"), chain.stream().map(rule -> rule.get("parent")).collect(Collectors.toList()));
    }

    @Test
    void ruleNumbersListJustThoseRulesAndMissingNumbersAreRejected() {
        // The space after the comma is trimmed, and only the named rules come back, in the order
        // given.
        List<Map<String, Object>> rules = RuleServiceImpl.get().getChainByNumber(Map.of("modelNumber", "M001", "ruleNumbers", "R001, R003"));
        assertEquals(List.of("R001", "R003"), numbers(rules));
        // R003's parent R002 is not in the result, so no parent is named.
        assertEquals("", rules.get(1).get("parent"));

        // No rule number and no model number are both checked, each with its own message.
        KDBizException noRule = assertThrows(KDBizException.class,
                () -> RuleServiceImpl.get().getChainByNumber(Map.of("modelNumber", "M001")));
        assertEquals("业务规则编码不能为空，请检查。", noRule.getMessage());
        KDBizException noModel = assertThrows(KDBizException.class,
                () -> RuleServiceImpl.get().getChainByNumber(Map.of("ruleNumber", "R002")));
        assertEquals("体系编码不能为空，请检查。", noModel.getMessage());
    }

    @Test
    void chainSizesFollowTheSettings() {
        // The setting is changed in the store rows that the service reads when it is called, so
        // the new cap applies to the calls below.
        for (Map<String, Object> param : Store.get().rows("eb_param")) {
            if ("RULE_PRE_MAX_CHAIN_SIZE".equals(param.get("number"))) {
                param.put("value", "1");
            }
        }
        // One step back from R003 keeps R002 but not R001; the successors of R001 are not capped.
        assertEquals(List.of("R002", "R003"), numbers(RuleServiceImpl.get().getChainByNumber(Map.of("modelNumber", "M001", "ruleNumber", "R003"))));
        // From R001 there are no predecessors to cap, and the whole chain forward is still
        // returned.
        assertEquals(List.of("R001", "R002", "R003"), numbers(RuleServiceImpl.get().getChainByNumber(Map.of("modelNumber", "M001", "ruleNumber", "R001"))));
    }
}
