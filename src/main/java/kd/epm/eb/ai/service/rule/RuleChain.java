/*
 * Turns a model number plus one rule number or a comma-separated list of rule numbers into a list
 * of rule descriptions. For a single rule, it finds the rule, loads the dependency graph of the
 * rule's business control range, and collects a bounded number of predecessors and successors by
 * breadth-first search. It then orders them as farthest ancestor first, then the rule, then its
 * descendants. For a list, it uses exactly the rules the query returns. Both paths hand the node
 * list to one builder that batch-loads rule rows and renders each as a map with expression, scope
 * and the parents that also appear in the output.
 */
package kd.epm.eb.ai.service.rule;

import com.google.common.graph.Graph;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.sdk.epm.common.utils.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RuleChain extends AbstractRule
{
    /**
     * Each call makes a new instance, so the services cached by the base class are fetched again
     * per instance.
     */
    public static RuleChain get (){
        return new RuleChain();
    }

    /**
     * 获取规则关联链
     *
     * @param params 参数
     */
    public List<Map<String, Object>> getChain (Map<String, Object> params)
    {
        // 1 获取体系编码
        String modelNumber = (String) params.get("modelNumber");
        if (StringUtils.isBlank(modelNumber))
        {
            throw new KDBizException (ResManager.loadResFormat("体系编码不能为空，请检查。",
                    "RuleServiceImpl_0", "epm-eb-ai"));
        }

        // 获取规则编码
        String ruleNumber = (String) params.get("ruleNumber");
        String ruleNumbers = (String) params.get("ruleNumbers");
        // When both keys are present, ruleNumber takes priority and ruleNumbers is ignored.
        if (StringUtils.isBlank(ruleNumber) && StringUtils.isBlank(ruleNumbers))
        {
            throw new KDBizException (ResManager.loadResFormat("业务规则编码不能为空，请检查。",
                    "RuleServiceImpl_1", "epm-eb-ai"));
        }

        if(StringUtils.isNotBlank(ruleNumber))
        {
            return getRuleInfo( modelNumber,  ruleNumber);
        }
        else if(StringUtils.isNotBlank(ruleNumbers))
        {
            return getRulesInfo( modelNumber,  ruleNumbers);
        }
        return new ArrayList<>();
    }

    /**
     * The filter matches on model show number and rule number; only the first returned row is
     * used.
     */
    protected List<Map<String, Object>> getRuleInfo(String modelNumber, String ruleNumber)
    {
        // 2 获取业务规则关联图
        // 2.1 获取业务模型id, 业务规则id
        QFBuilder builder = new QFBuilder();
        builder.add("model.shownumber", "=", modelNumber);
        builder.add("number", "=", ruleNumber);
        List<RuleDto> rules = getRuleService().getRuleDtos(builder.toFilter());
        List<Map<String, Object>> ruleChart = new ArrayList<>();

        if (rules.isEmpty())
        {
            // 业务规则配置为空
            log.info("No rule found. modelNumber={}, ruleNumber={}", modelNumber, ruleNumber);
            return ruleChart;
        }

        // 假设所有规则都属于同一个模型和业务策略
        RuleDto rule = rules.get(0);
        Long modelId = rule.getModelId();
        Long bizModelId = rule.getBizCtrlRangeId();

        // Without both ids no graph can be loaded, so an empty list is returned rather than an
        // error.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId))
        {
            log.info("modelId or " +
                    "bizModelId is null. modelId={}, bizModelId={}", modelId, bizModelId);
            return ruleChart;
        }

        MutableGraph<GraphNode> graph = getGraphService().getDagGraphByBizmodel(bizModelId);

        // 找到当前节点
        GraphNode currentNode = findGraphNode(graph, rule.getId());
        if (currentNode == null)
        {
            log.info("No ruleNode found. ruleId={}", rule.getNumber());
            return ruleChart;
        }

        // 2.3 根据ruleID去业务关联图谱查询 先前节点的关联链，ruleid本身作为参数
        // 定义向前查询的最大节点数参数
        int PRE_MAX_CHAIN_SIZE = BgParamUtils.loadIntParam("RULE_PRE_MAX_CHAIN_SIZE", 10, 1, 100);
        // 获取向前指定数量的父节点
        Set<GraphNode> preNodes = bfsCollectNodes(graph, currentNode, PRE_MAX_CHAIN_SIZE, true);
        log.info("preNodes size={}", preNodes.size());

        // 2.4 获取向后指定数量的子节点，ruleid本身作为参数
        int NEXT_MAX_CHAIN_SIZE = BgParamUtils.loadIntParam("RULE_NEXT_MAX_CHAIN_SIZE", 10, 1, 100);
        Set<GraphNode> postNodes = bfsCollectNodes(graph, currentNode, NEXT_MAX_CHAIN_SIZE, false);
        log.info("postNodes size={}", postNodes.size());

        // 2.5 构建返回值
        // 将preNodes转换为列表，并按层级逆序（离currentNode最远的在前）
        List<GraphNode> preList = new ArrayList<>(preNodes);
        // BFS returns nearest ancestors first; for A→B→C→current the set is [C,B,A] and reversing
        // gives [A,B,C], so the chain reads from the farthest ancestor down.
        Collections.reverse(preList); // 逆序，使离链尾最远的节点在列表前部

        // 构建最终的节点列表：preList（逆序） + currentNode + postNodes
        List<GraphNode> allNodesList = new ArrayList<>(preList);
        allNodesList.add(currentNode); // 插入链尾
        allNodesList.addAll(postNodes); // 添加后继节点

        ruleChart.addAll(getRuleInfo(allNodesList, graph));
        return ruleChart;
    }

    /**
     * Output order follows the order in which the query returns the rules, not the order of the
     * numbers in ruleNumbers.
     */
    protected List<Map<String, Object>> getRulesInfo(String modelNumber, String ruleNumbers)
    {
        List<Map<String, Object>> ruleChart = new ArrayList<>();
        if(modelNumber == null || ruleNumbers == null)
        {
            return ruleChart;
        }
        // 2 获取业务规则关联图
        // 2.1 获取业务模型id, 业务规则id
        String[] ruleNumberArray = ruleNumbers.split(",");
        int count = ruleNumberArray.length;
        for (int i = 0; i < count; i++) {
            ruleNumberArray[i] = ruleNumberArray[i].trim();
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model.shownumber", "=", modelNumber);
        builder.add("number", "in", Arrays.asList(ruleNumberArray));
        List<RuleDto> rules = getRuleService().getRuleDtos(builder.toFilter());
        if (rules.isEmpty())
        {
            // 业务规则配置为空
            log.info("No rule found. modelNumber={}, ruleNumbers={}", modelNumber, ruleNumbers);
            return ruleChart;
        }

        // The graph comes from the first returned rule's range; every other listed rule is looked
        // up in that same graph.
        RuleDto rule = rules.get(0);
        Long modelId = rule.getModelId();
        Long bizModelId = rule.getBizCtrlRangeId();
        if (IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId))
        {
            log.info("modelId or " +
                    "bizModelId is null. modelId={}, bizModelId={}", modelId, bizModelId);
            return ruleChart;
        }
        List<GraphNode> ruleNodes = new ArrayList<>(rules.size());
        MutableGraph<GraphNode> graph = getGraphService().getDagGraphByBizmodel(bizModelId);

        // 假设所有规则都属于同一个模型和业务规则模型
        for(RuleDto ruleDto : rules)
        {
            // 找到当前节点
            GraphNode currentNode = findGraphNode(graph, ruleDto.getId());
            // A rule missing from the graph still appears in the output through a bare node that
            // carries only its id; if predecessors then rejects that node, buildParent catches the
            // exception and gives an empty parent.
            if (currentNode == null)
            {
                currentNode = new GraphNode();
                currentNode.setNodeId(ruleDto.getId());
            }
            ruleNodes.add(currentNode);
        }

        ruleChart.addAll(getRuleInfo(ruleNodes, graph));
        return ruleChart;
    }

    /**
     * 根据规则节点列表，生成对应的规则
     * @param ruleNodes 规则节点列表
     * @return List<Map<String, Object>> 规则信息列表
     */
    private List<Map<String, Object>> getRuleInfo(List<GraphNode> ruleNodes, MutableGraph<GraphNode> graph)
    {
        // 2.5 构建返回值
        if (ruleNodes == null || ruleNodes.isEmpty()) return Collections.emptyList(); // 处理空列表
        List<Map<String, Object>> ruleChain = new ArrayList<>(ruleNodes.size());
        // 批量查询规则信息
        List<Long> ruleIds = ruleNodes.stream()
                .filter(Objects::nonNull) // 过滤空节点
                .map(GraphNode::getNodeId)
                .collect(Collectors.toList());
        List<RuleManageRowPojo> pojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleIds);

        // Rows are keyed by their string id, so each node id is converted with String.valueOf for
        // lookup; if a key repeats, the first row wins.
        Map<String, RuleManageRowPojo> pojoMap = pojoList.stream()
                .collect(Collectors.toMap(
                        RuleManageRowPojo::getIdString,
                        p -> p,
                        (v1, v2) -> v1 // 处理重复key
                ));

        // 预计算所有结果节点ID（用于过滤父节点）
        Set<Long> resultNodeIds = ruleNodes.stream()
                .map(GraphNode::getNodeId)
                .collect(Collectors.toSet());

        for (GraphNode node : ruleNodes)
        {
            // 从预加载的Map中获取规则数据
            RuleManageRowPojo pojo = pojoMap.get(String.valueOf(node.getNodeId()));
            // Nodes without a loaded row are dropped, so the result can be shorter than ruleNodes.
            if (pojo == null) continue; // 跳过无效规则

            // A LinkedHashMap keeps the keys in insertion order in the rendered output.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("number", pojo.getNumberString());
            map.put("name", pojo.getNameString());
            map.put("expression", buildExpression(pojo));
            map.put("scope", buildScope(pojo));
            map.put("description", pojo.getNoteString());
            map.put("type", pojo.getExecuterangeString());
            // 只保留结果中的父节点
            map.put("parent", buildParent(graph, node, resultNodeIds));
            ruleChain.add(map);
        }
        return ruleChain;
    }

    // 辅助方法：查找图节点
    private GraphNode findGraphNode(Graph<GraphNode> graph, Long ruleId)
    {
        for (GraphNode node : graph.nodes())
        {
            if (node.getNodeId().equals(ruleId))
            {
                return node;
            }
        }
        return null;
    }

    /**
     * 广度优先搜索收集节点
    * @param graph 图
     * @param start 起始节点
     * @param maxNodes 最大节点数
     * @param backward 方向，true: 向前指定数量的父节点，false: 向后指定数量的子节点
     * @return 收集到的节点
     */
    private Set<GraphNode> bfsCollectNodes(Graph<GraphNode> graph, GraphNode start, int maxNodes, boolean backward)
    {
        Set<GraphNode> collected = new LinkedHashSet<>();
        Set<GraphNode> visited = new HashSet<>(maxNodes + 1);
        Queue<GraphNode> queue = new LinkedList<>();
        queue.add(start);
        visited.add(start);

        while (!queue.isEmpty() && collected.size() < maxNodes)
        {
            GraphNode current = queue.poll();
            Set<GraphNode> neighbors = backward ? graph.predecessors(current) : graph.successors(current);

            for (GraphNode neighbor : neighbors)
            {
                if (visited.add(neighbor))
                {
                    if (collected.size() < maxNodes)
                    {
                        collected.add(neighbor);
                        queue.add(neighbor);
                    }
                }
            }
        }
        return collected;
    }

    /**
     * Each formula item is either literal text or a member reference written "dimension:member"
     * plus "|dim:member" for each non-main member. Pieces are joined with no separator, so a text
     * item "=" followed by a member item gives "=Account:A1|Entity:E1".
     */
    private String buildExpression(RuleManageRowPojo pojo)
    {
        List<FormulaPojo> formulaPojoList = pojo.getFormulaPojoList();
        if (CollectionUtils.isEmpty(formulaPojoList))
        {
            return ""; // 空列表直接返回空字符串
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder valueString = new StringBuilder();

        for (FormulaPojo formulaPojo : formulaPojoList)
        {
            // One builder is reused across items, so it must be cleared before each item or
            // earlier pieces would repeat.
            valueString.setLength(0); // 重置StringBuilder

            if (kd.epm.eb.common.utils.StringUtils.equals(formulaPojo.getTypeString(), "text"))
            {
                valueString.append(formulaPojo.getValueString());
            }
            else
            {
                // The dimension number comes from the row, not the formula item, so all member
                // items share it.
                valueString.append(pojo.getDimensionNumberString())
                        .append(":")
                        .append(formulaPojo.getNumberString());

                // 显式检查集合非空
                if (CollectionUtils.isNotEmpty(formulaPojo.getNotMainMemberList()))
                {
                    for (FormulaMembPojo memPojo : formulaPojo.getNotMainMemberList())
                    {
                        valueString.append("|")
                                .append(memPojo.getDimNumber())
                                .append(":")
                                .append(memPojo.getNumberString());
                    }
                }
            }

            // Whitespace-only pieces, such as a text item of spaces, are left out.
            if (StringUtils.isNotBlank(valueString))
            { // 使用StringUtils避免空指针
                sb.append(valueString);
            }
        }

        return sb.toString();
    }

    /**
     * Each range becomes one line "Name(Number){members,Remove(excluded)}", with lines joined by
     * newlines; a range with neither list gives "Name(Number){}".
     */
    private String buildScope(RuleManageRowPojo pojo)
    {
        List<RuleRangePojo> ruleRangePojoList = pojo.getRuleRangePojoList();
        // 1. 预检查空集合，直接返回空字符串
        if (CollectionUtils.isEmpty(ruleRangePojoList)) {
            return "";
        }

        StringJoiner sj = new StringJoiner("\n"); // 使用StringJoiner管理换行符
        for (RuleRangePojo rangePojo : ruleRangePojoList)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(rangePojo.getNameString())
                    .append("(")
                    .append(rangePojo.getNumberString())
                    .append(")");

            sb.append("{");
            List<RuleRangMemberPojo> members = rangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isNotEmpty(members))
            {
                sb.append(formatMembers(members));
            }

            List<RuleRangMemberPojo> removeMembers = rangePojo.getRemoveRuleRangMemberPojoList();
            if (CollectionUtils.isNotEmpty(removeMembers))
            {
                // The comma is written only when both lists are present, so an exclusion-only
                // range gives "{Remove(...)}".
                if (CollectionUtils.isNotEmpty(members))
                {
                    sb.append(",");
                }
                sb.append("Remove(").append(formatMembers(removeMembers)).append(")");
            }
            sb.append("}");

            sj.add(sb.toString());
        }

        return sj.toString();
    }

    // 3. 定义提取的公共格式化方法
    private String formatMembers(List<RuleRangMemberPojo> members) {
        StringBuilder sb = new StringBuilder();
        // 4. 使用索引循环
        for (int i = 0; i < members.size(); i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            RuleRangMemberPojo member = members.get(i);
            if(StringUtils.isNotBlank(member.getViewNameString()))
            {
                sb.append(member.getViewNameString()).append("(").append(member.getViewNumberString()).append(")").append("：");
            }
            sb.append(member.getNameString())
                    .append("(")
                    .append(member.getNumberString())
                    .append(")");

            // 5. 追加范围枚举
            if (StringUtils.isNotBlank(member.getRangEnumNameString()))
            {
                sb.append(".")
                        .append(member.getRangEnumNameString())
                        .append("(")
                        .append(member.getRangEnumNumberString())
                        .append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Predecessor node numbers are joined with commas in the graph's iteration order. A failed
     * predecessor lookup is logged and yields "", the same as having no parents.
     */
    private String buildParent(Graph<GraphNode> graph, GraphNode node, Set<Long> resultNodeIds)
    {
        Set<GraphNode> predecessors= null;
        try {
            predecessors = graph.predecessors(node);
        } catch (Exception e) {
            log.warn(CommonServiceHelper.getStackTraceStr(e));
        }
        if(predecessors == null || CollectionUtils.isEmpty(predecessors))
        {
            return "";
        }
        return predecessors.stream()
                .filter(p -> resultNodeIds.contains(p.getNodeId()))
                .map(GraphNode::getNodeNumber)
                .collect(Collectors.joining(","));
    }
}
