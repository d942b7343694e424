/*
 * Turns data query or trace responses into trees of CellRelationNode, where each node's
 * aggregation dimensions and rule hold its child nodes. A caller-owned idCellMap is shared through
 * every conversion and maps each node id to the cell path (model number and dimension-to-member
 * data), so later lookups and completion can find the cell again. convertNewRsItem starts a tree
 * and recurses through convertChildItem, convertAggregationDim and convertRule, while
 * resolveOrAssignId with sameCell reuses the id of a cell already in the map; the methods ending
 * in 2 key nodes by a path string instead. needCompleteBoolean flags nodes missing children, and
 * childDataCompletion calls the trace service to fill them. A second group resolves a full
 * dimension-to-member map for a template: it filters the input against allowed members, fills gaps
 * from data areas, page and hidden dimensions, and throws an exception naming the dimensions still
 * missing.
 */
package kd.epm.eb.ai.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.ai.enums.BudgetCellTypeEnum;
import kd.epm.eb.ai.exception.WorkflowExecutionException;
import kd.epm.eb.ai.helper.EpmToolHelper;
import kd.epm.eb.ai.pojo.CellAggregationDim;
import kd.epm.eb.ai.pojo.CellMatchResult;
import kd.epm.eb.ai.pojo.CellPathInfo;
import kd.epm.eb.ai.pojo.CellRelationNode;
import kd.epm.eb.ai.pojo.CellRule;
import kd.epm.eb.ai.pojo.TemplateStructureCachePojo;
import kd.epm.eb.ai.service.DataQueryV3ServiceImpl;
import kd.epm.eb.ai.vo.dataqueryortrace.rq.DataQueryOrTraceRq;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.AggregationDimItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.ChildrenItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Path;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Rule;
import kd.epm.eb.ai.vo.reportstructure.rs.DataAreaItem;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.MembersItem;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the logger is its only field, and every other piece of state arrives
 * through parameters such as idCellMap and confirmMap.
 */
public class EpmToolUtils {

    /**
     * Used only by childDataCompletion to record when a cached match has to be completed through
     * the trace service.
     */
    private static final Log log = LogFactory.getLog(EpmToolUtils.class);


    /**
     * Groups DimsItems by dimension number. The first DimsItem seen for a number becomes the
     * Pair's left side, and the members of every item with that number are appended to the right
     * side without removing duplicates. For example, two items for dimension X with members [a,b]
     * and [b,c] give a right side of [a,b,b,c]; getRowColDimsItemList removes the duplicates
     * afterwards.
     */
    public static void addToTemplateStructureMap(Map<String, Pair<DimsItem, List<MembersItem>>> map, List<DimsItem> dimsItemList) {
        // A null or empty list leaves the map untouched.
        if (CollectionUtils.isEmpty(dimsItemList)) {
            return;
        }
        for (DimsItem dimsItem : dimsItemList) {
            // 首先在map中查找相关key，如果不存在就新加入一个left为dimsItem，right为new ArrayList<>()的Pair
            Pair<DimsItem, List<MembersItem>> dimsItemListPair = map.computeIfAbsent(dimsItem.getDimNumber(), item -> Pair.of(dimsItem, new ArrayList<>()));
            if (CollectionUtils.isNotEmpty(dimsItem.getMembers())) {
                dimsItemListPair.getRight().addAll(dimsItem.getMembers());
            }
        }
    }

    /**
     * Builds a root node. It always gets a freshly generated id and an empty-string parentId, so a
     * root is never merged with an existing entry even when the same cell is already in idCellMap.
     * item.getPath() must be non-null.
     */
    public static CellRelationNode convertNewRsItem(DataQueryOrTraceRsItem item, Map<String, CellPathInfo> idCellMap) {
        CellRelationNode node = new CellRelationNode()
                .setCellType(item.getCellType())
                .setDescription(item.getDescription())
                .setValue(item.getValue())
                .setId("" + GlobalIdUtil.genGlobalLongId())
                .setParentId("");
        // The root's path is registered before its children are converted, so a child whose path
        // equals the root's resolves to the root's id through resolveOrAssignId. The dataset
        // number is not stored here; this does not affect matching, because sameCell ignores it.
        CellPathInfo pathInfo = new CellPathInfo().setData(item.getPath().getData()).setModelNumber(item.getPath().getModelNumber());
        idCellMap.put(node.getId(), pathInfo);
        // 处理 aggregationDim
        convertAggregationDim(node, item.getAggregationDim(), node.getId(), idCellMap);
        // 处理 rule
        convertRule(node, item.getRule(), node.getId(), idCellMap);

        return node;
    }

    /**
     * Converts one child. A null item yields null, and the callers skip nulls. The id comes from
     * resolveOrAssignId, so the same cell reached through different branches shares one id, while
     * parentId tells those occurrences apart.
     */
    public static CellRelationNode convertChildItem(ChildrenItem item, String parentId, Map<String, CellPathInfo> idCellMap) {
        if (item == null) return null;
        String currentId = resolveOrAssignId(item.getPath(), idCellMap);

        CellRelationNode node = new CellRelationNode()
                .setCellType(item.getCellType())
                .setDescription(item.getDescription())
                .setValue(item.getValue())
                .setId(currentId)
                .setParentId(parentId);
        // currentId is passed on, so grandchildren name this node as their parent; recursion
        // continues as deep as the response nests.
        convertAggregationDim(node, item.getAggregationDim(), currentId, idCellMap);
        convertRule(node, item.getRule(), currentId, idCellMap);
        return node;
    }


    /**
     * Produces one CellAggregationDim per input item, in input order, including items without
     * children, which get an empty list. A null or empty input leaves node.aggregationDim unset
     * rather than empty, so needCompleteBoolean still reports an AGG node as needing completion.
     */
    public static void convertAggregationDim(CellRelationNode node, List<AggregationDimItem> aggDims, String parentId, Map<String, CellPathInfo> idCellMap) {
        if (aggDims == null || aggDims.isEmpty()) {
            return;
        }
        List<CellAggregationDim> dimList = new ArrayList<>(aggDims.size());
        for (AggregationDimItem aggDim : aggDims) {
            List<CellRelationNode> children = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(aggDim.getChildren())) {
                for (ChildrenItem child : aggDim.getChildren()) {
                    // parentId here is the id of the node that owns this dimension, as supplied by
                    // the caller.
                    CellRelationNode childNode = convertChildItem(child, parentId, idCellMap);
                    if (childNode != null) {
                        children.add(childNode);
                    }
                }
            }
            dimList.add(new CellAggregationDim()
                    .setDimNumber(aggDim.getDimNumber())
                    .setDimName(aggDim.getDimName())
                    .setChildren(children));
        }
        // Replaces any aggregationDim the node already had.
        node.setAggregationDim(dimList);
    }

    /**
     * A null rule leaves node.rule unset. Otherwise a CellRule is always set, even with zero
     * children, and needCompleteBoolean treats a RULE node in that state as needing completion.
     */
    public static void convertRule(CellRelationNode node, Rule rule, String parentId, Map<String, CellPathInfo> idCellMap) {
        if (rule == null) return;
        List<CellRelationNode> children = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(rule.getChildren())) {
            for (ChildrenItem child : rule.getChildren()) {
                CellRelationNode childNode = convertChildItem(child, parentId, idCellMap);
                if (childNode != null) {
                    children.add(childNode);
                }
            }
        }
        node.setRule(new CellRule()
                .setRuleStr(rule.getRuleStr())
                .setChildren(children));
    }

    /**
     * 内部辅助方法：如果idCellMap中已存在相同单元格，返回其对应的id，否则分配一个新的id并返回
     * 注意path或path内数据有为空的情况。
     */
    public static String resolveOrAssignId(Path path, Map<String, CellPathInfo> idCellMap) {
        // 如果path或其数据为空，则分配新id
        if (path == null || MapUtils.isEmpty(path.getData())) {
            // A cell without path data gets a fresh id that is not recorded in idCellMap. Such
            // cells never share ids, and childDataCompletion rejects their ids because no path
            // info exists for them.
            return "" + GlobalIdUtil.genGlobalLongId();
        }
        // 构建CellPathInfo对象
        CellPathInfo pathInfo = new CellPathInfo()
                .setData(path.getData() != null ? path.getData() : new LinkedHashMap<>())
                .setDatasetNumber(path.getDatasetNumber())
                .setModelNumber(path.getModelNumber());

        // 查找已存在的id
        for (Map.Entry<String, CellPathInfo> entry : idCellMap.entrySet()) {
            // Linear scan over every registered cell, so building a tree of n cells costs on the
            // order of n² comparisons. The first matching entry in the map's iteration order wins.
            // sameCell throws IllegalArgumentException when this path's model number is blank, or
            // when a same-model entry has empty data; an empty map performs no comparison.
            if (sameCell(pathInfo, entry.getValue())) {
                return entry.getKey();
            }
        }
        // 未找到则生成新id
        String newIdString = "" + GlobalIdUtil.genGlobalLongId();
        // Registering the new id lets later children with the same path reuse it.
        idCellMap.put(newIdString, pathInfo);
        return newIdString;
    }


    /**
     * Two paths are the same cell when their model numbers are equal and their data maps hold
     * identical key-value pairs; the dataset number is ignored. For example, {A:a1,B:b1} equals
     * {B:b1,A:a1} but not {A:a1}. A null other returns false, while blank model numbers and empty
     * data throw instead of returning false.
     */
    public static boolean sameCell(CellPathInfo cellPathInfo, CellPathInfo other) {
        if (other == null) {
            return false;
        }
        if (StringUtils.isBlank(cellPathInfo.getModelNumber())) {
            throw new IllegalArgumentException("CellPathInfo modelNumber1 is blank");
        }
        if (StringUtils.isBlank(other.getModelNumber())) {
            throw new IllegalArgumentException("CellPathInfo modelNumber2 is blank");
        }
        // Model numbers are compared before data is checked, so a different model returns false
        // even when one data map is empty.
        if (!cellPathInfo.getModelNumber().equals(other.getModelNumber())) {
            return false;
        }
        // 注意data为空的可能
        Map<String, String> map = cellPathInfo.getData();
        if (MapUtils.isEmpty(map)) {
            throw new IllegalArgumentException("CellPathInfo data1 is empty");
        }
        Map<String, String> otherMap = other.getData();
        if (MapUtils.isEmpty(otherMap)) {
            throw new IllegalArgumentException("CellPathInfo data2 is empty");
        }
        // Equal sizes combined with every key of map having an equal value in otherMap means the
        // key sets are identical. Values in cellPathInfo's data must be non-null, or equals raises
        // a NullPointerException.
        if (map.size() != otherMap.size()) {
            return false;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!entry.getValue().equals(otherMap.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    // 判断cellRelationNode是否需要补全
    // INPUT（输入数据单元格）：不需要处理
    // AGG（聚合数据单元格）：若 aggregationDim 为空，或者 aggregationDim 的任何一个 children 为空，则需要处理
    // RULE（关联数据单元格）：若 rule 字段为空，或者 rule.children 为空，则需要处理
    public static boolean needCompleteBoolean(CellRelationNode cellRelationNode) {
        // INPUT 不需要处理
        if (BudgetCellTypeEnum.INPUT.getNumber().equals(cellRelationNode.getCellType())) {
            return false;
        }
        // AGG
        if (BudgetCellTypeEnum.AGG.getNumber().equals(cellRelationNode.getCellType())) {
            // 若 aggregationDim 为空，需要处理
            if (CollectionUtils.isEmpty(cellRelationNode.getAggregationDim())) {
                // CollectionUtils.isEmpty covers both a null and an empty aggregationDim list.
                return true;
            }
            // 若 aggregationDim 的任何一个 children 为空，需要处理
            for (CellAggregationDim cellAggregationDim : cellRelationNode.getAggregationDim()) {
                // A single dimension with no children is enough to trigger completion, even if the
                // other dimensions are filled.
                if (CollectionUtils.isEmpty(cellAggregationDim.getChildren())) {
                    return true;
                }
            }
            return false;
        }
        // RULE
        if (BudgetCellTypeEnum.RULE.getNumber().equals(cellRelationNode.getCellType())) {
            // rule 字段为空或 rule.children 为空，需要处理
            return cellRelationNode.getRule() == null || CollectionUtils.isEmpty(cellRelationNode.getRule().getChildren());
        }
        // Any other cell type, including a null type, is never completed.
        return false;
    }

    /**
     * 通过cellMatchResult和节点进行二次补全
     */
    public static void childDataCompletion(CellMatchResult cellMatchResult, CellRelationNode targetNode, Map<String, CellPathInfo> idCellMap) {
        // The id must have been registered in idCellMap by convertNewRsItem or resolveOrAssignId;
        // ids of cells without path data are absent and end in WorkflowExecutionException with
        // code DATA_FETCH_ID_ERROR.
        CellPathInfo cellInfo = idCellMap.get(cellMatchResult.getId());
        if (cellInfo == null || cellInfo.getData().isEmpty()) {
            throw new WorkflowExecutionException("DATA_FETCH_ID_ERROR", ResManager.loadKDString("未找到匹配节点", "EpmToolUtils_1", "epm-eb-ai"));
        }
        // 调用数据追踪API
        DataQueryOrTraceRq rq = new DataQueryOrTraceRq()
                .setModelNumber(cellInfo.getModelNumber())
                .setDatasetNumber(cellInfo.getDatasetNumber())
                .setData(Lists.newArrayList(new LinkedHashMap<>(cellInfo.getData())))
                .setTraceLevel(EpmToolHelper.getDefaultTraceLevelInteger())
                .setMaxCellSize(EpmToolHelper.getMaxCellSizeInteger());
        // The request traces exactly one cell: the stored model and dataset numbers plus a copy of
        // its data wrapped as a one-element list, with trace level and maximum cell size taken
        // from EpmToolHelper.
        log.info("[DataFetch] 缓存匹配节点 id={} 子节点为空，调用数据追踪接口补全", cellMatchResult.getId());
        // A new service instance is created for each completion call.
        List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = new DataQueryV3ServiceImpl().doQueryAndTraceByWithMaxCellSizeInteger(rq);
        // 对结果进行必要性校验。
        ChatbiUtils.validateDataQueryOrTraceRsItemList(dataQueryOrTraceRsItemList);
        // Only the first response item is used, matching the single-cell request. Its own value
        // and description are not copied onto targetNode; only its aggregation dimensions and rule
        // are.
        DataQueryOrTraceRsItem rs = dataQueryOrTraceRsItemList.get(0);
        // 填充aggregationDim及children
        if (CollectionUtils.isNotEmpty(rs.getAggregationDim())) {
            // When the response has aggregation dimensions, they are rebuilt from scratch.
            // Children take cellMatchResult's id as parentId and resolve ids through idCellMap, so
            // cells already known reuse their ids. When the response has none, targetNode keeps
            // its existing aggregationDim.
            List<CellAggregationDim> newAggDims = new ArrayList<>(rs.getAggregationDim().size());
            for (AggregationDimItem aggDim : rs.getAggregationDim()) {
                List<CellRelationNode> children = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(aggDim.getChildren())) {
                    for (ChildrenItem childrenItem : aggDim.getChildren()) {
                        CellRelationNode cellRelationNode = convertChildItem(childrenItem, cellMatchResult.getId(), idCellMap);
                        if (cellRelationNode != null) {
                            children.add(cellRelationNode);
                        }
                    }
                }
                newAggDims.add(new CellAggregationDim()
                        .setDimNumber(aggDim.getDimNumber())
                        .setDimName(aggDim.getDimName())
                        .setChildren(children));
            }
            // Replaces rather than merges, so earlier children under these dimensions are dropped.
            targetNode.setAggregationDim(newAggDims);
        }
        // 填充rule及children
        if (rs.getRule() != null) {
            // Same approach for the rule: if the response carries a rule, targetNode's rule is
            // replaced entirely; otherwise it is left as is.
            List<CellRelationNode> ruleChildren = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(rs.getRule().getChildren())) {
                for (ChildrenItem childrenItem : rs.getRule().getChildren()) {
                    CellRelationNode cellRelationNode = convertChildItem(childrenItem, cellMatchResult.getId(), idCellMap);
                    if (cellRelationNode != null) {
                        ruleChildren.add(cellRelationNode);
                    }
                }
            }
            targetNode.setRule(new CellRule()
                    .setRuleStr(rs.getRule().getRuleStr())
                    .setChildren(ruleChildren));
        }
    }


    /**
     * Returns the root whose subtree first contains a node with both the given id and parentId,
     * together with that node, or null when roots is empty or nothing matches. Because
     * resolveOrAssignId can give one cell the same id in several places, parentId separates those
     * occurrences.
     */
    public static Pair<CellRelationNode, CellRelationNode> findRootNodeAndCurrentNodeByIdAndParentId(List<CellRelationNode> roots, String targetId, String targetParentId) {
        if (CollectionUtils.isEmpty(roots)) {
            return null;
        }
        for (CellRelationNode root : roots) {
            CellRelationNode found = findNodeByIdAndParentIdRecursive(root, targetId, targetParentId);
            if (found != null) {
                return Pair.of(root, found);
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search: the node itself, then the children of each aggregation
     * dimension in order, then the rule children. targetId must be non-null.
     */
    public static CellRelationNode findNodeByIdAndParentIdRecursive(CellRelationNode node, String targetId, String targetParentId) {
        // 当id相同且parentId匹配时才返回
        if (targetId.equals(node.getId()) && parentIdMatches(node.getParentId(), targetParentId)) {
            return node;
        }
        // 递归查找aggregationDim的children
        if (CollectionUtils.isNotEmpty(node.getAggregationDim())) {
            for (CellAggregationDim dim : node.getAggregationDim()) {
                if (CollectionUtils.isNotEmpty(dim.getChildren())) {
                    for (CellRelationNode child : dim.getChildren()) {
                        CellRelationNode found = findNodeByIdAndParentIdRecursive(child, targetId, targetParentId);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        // 递归查找rule的children
        if (node.getRule() != null && CollectionUtils.isNotEmpty(node.getRule().getChildren())) {
            for (CellRelationNode child : node.getRule().getChildren()) {
                CellRelationNode found = findNodeByIdAndParentIdRecursive(child, targetId, targetParentId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // 兼容parentId的null和空字符串的情况
    public static boolean parentIdMatches(String nodeParentId, String targetParentId) {
        // Null, empty and whitespace-only parent ids count as the same empty value. For example,
        // ("", null) and ("  ", "") match, ("1", "") does not, and two non-blank ids must be
        // exactly equal.
        boolean nodeEmpty = (nodeParentId == null || StringUtils.isBlank(nodeParentId));
        boolean targetEmpty = (targetParentId == null || StringUtils.isBlank(targetParentId));
        if (nodeEmpty && targetEmpty) {
            return true;
        }
        if (!nodeEmpty && !targetEmpty) {
            return nodeParentId.equals(targetParentId);
        }
        return false;
    }

    /**
     * 获取完整维度及成员映射关系。
     * 以dimAndMemberMap中有效的维度成员为准，缺失的维度根据模板结构自行解析补全。
     *
     * @param dimAndMemberMap 输入的维度成员映射关系，key为维度编码，value为成员编码
     * @return 完整的维度成员映射关系，key为维度编码，value为成员编码
     */
    public static Map<String, String> getFullDimAndMemberMap(TemplateStructureCachePojo templateStructureCachePojo, Map<String, String> dimAndMemberMap) {
        // dimAndMemberMap中可能有部分维度成员是无效的，需要进行清洗。
        dimAndMemberMap = dimAndMemberMap.entrySet().stream()
                .filter(item -> {
                    // Keeps only entries whose dimension is non-blank, is known to the template
                    // and whose member is among the template's members for that dimension. For
                    // example, with template {Entity:{E1,E2}}, the input {Entity:E3, Account:A1}
                    // drops both entries, the latter because Account is unknown. The result is a
                    // new map, so the caller's map is not modified.
                    if (StringUtils.isBlank(item.getKey())) {
                        return false;
                    }
                    Set<String> memberStringSet = templateStructureCachePojo.getDimAndMemberStringMap().get(item.getKey());
                    return CollectionUtils.isNotEmpty(memberStringSet) && memberStringSet.contains(item.getValue());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // confirmMap collects the answer; the filtered input is put in first, and the later fill
        // steps never overwrite an existing key.
        Map<String, String> confirmMap = new HashMap<>(16);
        if (MapUtils.isNotEmpty(dimAndMemberMap)) {
            // 以此得出的confirmMap一定是合法的
            confirmMap.putAll(dimAndMemberMap);
            if (MapUtils.isNotEmpty(confirmMap)) {
                // Dimension numbers that the template's row/column list holds.
                Set<String> dataAreaDimStringSet = templateStructureCachePojo.getRowcolDimsItemList().stream().map(item -> item.getDimNumber()).collect(Collectors.toSet());
                Map<String, String> dataAreaConfirmMap = confirmMap.entrySet().stream().filter(item -> dataAreaDimStringSet.contains(item.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                // Data-area filling is skipped when the input already names a member for every
                // such dimension. Otherwise the data areas consistent with the given data-area
                // members are searched. For example, with area A having Account in {a1,a2} and
                // area B having Account in {a3}, input Account=a3 matches only B.
                if (dataAreaConfirmMap.size() != dataAreaDimStringSet.size()) {
                    //   需要补充伸展轴维度成员，对于数据区相关的维度成员进行补充
                    List<DataAreaItem> matchDataAreaList = getMatchDataAreaList(dataAreaConfirmMap, templateStructureCachePojo.getReportStructureRs());
                    if (CollectionUtils.isNotEmpty(matchDataAreaList)) {
                        // With several matches the choice is ambiguous and nothing is added here.
                        // If the input names no data-area dimension, every area matches, so this
                        // branch fills only when the template has exactly one data area.
                        if (matchDataAreaList.size() == 1) {
                            // 只匹配到唯一的数据区时才进行补充
                            buildConfirmMap(matchDataAreaList.get(0), confirmMap);
                        }
                    }
                }
            }
        }
        // 尝试对于所有缺失维度进行补充，补充原则如下
        // 1. 数据区维度
        // 2. 不一致的 ai识别的维度成员优先于自动补齐的维度成员
        // 3. 页签维度
        // 4. 隐藏区域维度
        addAllToConfirmMap(confirmMap, templateStructureCachePojo.getReportStructureRs(), templateStructureCachePojo.getPageDimsItemList(), templateStructureCachePojo.getHideDimsItemList());
        // 比较confirmMap的size与getDimAndMemberStringMap返回结果的size是否一致，如果不一致则抛错。
        if (confirmMap.size() != templateStructureCachePojo.getDimAndMemberStringMap().size()) {
            // 报错，列出缺失维度成员的维度名称，使用,分割
            List<String> dimNumberStringList = templateStructureCachePojo.getDimAndMemberStringMap().keySet().stream().filter(s -> !confirmMap.containsKey(s)).collect(Collectors.toList());
            // Only the counts are compared. The missing dimensions are those template dimensions
            // without a key in confirmMap; their names are looked up and the resulting exception
            // is thrown.
            throw buildAbsentDimException(templateStructureCachePojo, dimNumberStringList);
        }
        // The returned map is a new HashMap, so its iteration order is not tied to the template's
        // order.
        return confirmMap;
    }

    /**
     * 获取与给定的 `dataAreaConfirmMap` 中的成员集合相匹配的 `DataAreaItem` 列表。
     * 成员集合为 `dataAreaConfirmMap` 中的键值对，其中确保了需要匹配的成员为维度+维度成员
     *
     * @param dataAreaConfirmMap 维度和成员的映射表
     * @param reportStructureRs  包含数据区域的报表结构
     * @return 符合条件的 `DataAreaItem` 列表
     */
    public static List<DataAreaItem> getMatchDataAreaList(Map<String, String> dataAreaConfirmMap, ReportStructureRs reportStructureRs) {
        // A data area matches when every dimension-member pair in dataAreaConfirmMap is offered by
        // that area's row, column or hidden dimensions. An empty dataAreaConfirmMap therefore
        // matches every area. No data areas yields an immutable empty list.
        if (CollectionUtils.isEmpty(reportStructureRs.getDataArea())) {
            return Collections.emptyList();
        }
        List<DataAreaItem> matchDataAreaList = new ArrayList<>(16);
        for (DataAreaItem dataAreaItem : reportStructureRs.getDataArea()) {
            List<DimsItem> areaDims = new ArrayList<>();
            if (dataAreaItem.getRow() != null && CollectionUtils.isNotEmpty(dataAreaItem.getRow().getDims())) {
                areaDims.addAll(dataAreaItem.getRow().getDims());
            }
            if (dataAreaItem.getCol() != null && CollectionUtils.isNotEmpty(dataAreaItem.getCol().getDims())) {
                areaDims.addAll(dataAreaItem.getCol().getDims());
            }
            if (dataAreaItem.getHideArea() != null && CollectionUtils.isNotEmpty(dataAreaItem.getHideArea().getDims())) {
                areaDims.addAll(dataAreaItem.getHideArea().getDims());
            }
            // dimMembersMap<维度编码，Set<成员编码>>
            Map<String, Set<String>> dimMembersMap = new HashMap<>(16);
            for (DimsItem dim : areaDims) {
                if (StringUtils.isBlank(dim.getDimNumber()) || CollectionUtils.isEmpty(dim.getMembers())) {
                    continue;
                }
                // Blank member numbers are dropped; a dimension that appears in several parts of
                // the same area has its member sets merged.
                Set<String> memberNumbers = dim.getMembers().stream().map(MembersItem::getMemberNumber).filter(m -> StringUtils.isNotBlank(m)).collect(Collectors.toSet());
                dimMembersMap.merge(dim.getDimNumber(), memberNumbers, (a, b) -> {
                    a.addAll(b);
                    return a;
                });
            }
            boolean allContained = true;
            for (Map.Entry<String, String> entry : dataAreaConfirmMap.entrySet()) {
                Set<String> availableMembers = dimMembersMap.get(entry.getKey());
                // A dimension that this area lacks fails the match just as a member outside its
                // set does.
                if (availableMembers == null || !availableMembers.contains(entry.getValue())) {
                    allContained = false;
                    break;
                }
            }
            if (allContained) {
                matchDataAreaList.add(dataAreaItem);
            }
        }
        return matchDataAreaList;
    }


    /**
     * 将各种类型的维度和成员添加到 confirmMap 中。
     * confirmMap 为空时先调用 dataAreaAddToConfirmMap，再对 pageDimsItemList 和 hideDimsItemList 分别添加。
     *
     * @param confirmMap        维度和成员的映射表
     * @param template          表结构
     * @param pageDimsItemList  页面维度项列表
     * @param hideDimsItemList  隐藏维度项列表
     */
    public static void addAllToConfirmMap(Map<String, String> confirmMap, ReportStructureRs template, List<DimsItem> pageDimsItemList, List<DimsItem> hideDimsItemList) {
        // Fill order decides precedence, because addToConfirmMap never overwrites a key: data
        // areas first, but only when confirmMap is empty, then page dimensions, then hidden
        // dimensions.
        if (MapUtils.isEmpty(confirmMap)) {
            dataAreaAddToConfirmMap(template.getDataArea(), confirmMap);
        }
        // 维度成员三种情况
        // 1. currentMemberNumber不为空
        // 2. members中只有一个成员
        // 3. 以上两种情况均不满足，不添加
        if (CollectionUtils.isNotEmpty(pageDimsItemList)) {
            for (DimsItem dimsItem : pageDimsItemList) {
                addToConfirmMap(dimsItem, confirmMap);
            }
        }
        if (CollectionUtils.isNotEmpty(hideDimsItemList)) {
            for (DimsItem dimsItem : hideDimsItemList) {
                addToConfirmMap(dimsItem, confirmMap);
            }
        }
    }


    /**
     * 添加到confirmMap
     *
     * @param dim        维度
     * @param confirmMap 已确认的维度成员映射
     */
    public static void addToConfirmMap(DimsItem dim, Map<String, String> confirmMap) {
        // An existing entry is never replaced, so whichever source fills a dimension first keeps
        // it.
        if (confirmMap.containsKey(dim.getDimNumber())) {
            return;
        }
        // currentMemberNumber有值，直接返回
        if (StringUtils.isNotBlank(dim.getCurrentMemberNumber())) {
            // A non-blank current member takes priority over the member list.
            confirmMap.put(dim.getDimNumber(), dim.getCurrentMemberNumber());
            return;
        }
        List<MembersItem> members = dim.getMembers();
        // members只有一个成员，直接返回
        if (members != null && members.size() == 1) {
            // Falls back to the only member when there is exactly one. With two or more members
            // and no current member, for example [m1,m2], the dimension stays absent; a blank
            // single member also adds nothing.
            String memberNumber = members.get(0).getMemberNumber();
            if (StringUtils.isNotBlank(memberNumber)) {
                confirmMap.put(dim.getDimNumber(), memberNumber);
                return;
            }
        }
    }


    /**
     * 将数据区域项列表中的维度和成员信息添加到 confirmMap 中。
     * 如果数据区域项列表中只包含一个数据区域项，则调用 buildConfirmMap(dataAreaItem, confirmMap) 方法构建映射表；
     * 否则，将所有数据区域项中的维度和成员信息合并，最终只会添加在数据区中相同维度下都只有一个元素的维度成员映射。
     *
     * @param dataAreaItemList 包含数据区域项的列表
     * @param confirmMap       维度和成员的映射表，用于存储最终的映射关系，不能为 null
     */
    public static void dataAreaAddToConfirmMap(List<DataAreaItem> dataAreaItemList, Map<String, String> confirmMap) {
        if (CollectionUtils.isEmpty(dataAreaItemList)) {
            return;
        }
        // With a single area, its determined dimensions are added directly, with no cross-area
        // agreement check.
        if (dataAreaItemList.size() == 1) {
            buildConfirmMap(dataAreaItemList.get(0), confirmMap);
            return;
        }
        // 需要遍历，如果出现了相同的维度，但是不同的成员，则不需要处理，否则加入confirmMap。
        // dimAndMemberSetMap<维度编码，Set<成员编码>>
        Map<String, Set<String>> dimAndMemberSetMap = new HashMap<>(16);
        for (DataAreaItem dataAreaItem : dataAreaItemList) {
            // Each area is resolved on its own fresh map, so one area's result cannot block
            // another's before the agreement step below.
            Map<String, String> buildConfirmMap = buildConfirmMap(dataAreaItem);
            if (MapUtils.isEmpty(buildConfirmMap)) {
                continue;
            }
            for (Map.Entry<String, String> entry : buildConfirmMap.entrySet()) {
                dimAndMemberSetMap.computeIfAbsent(entry.getKey(), item -> new HashSet<>(16)).add(entry.getValue());
            }
        }
        // 把dimAndMemberSetMap中的size==1，并且confirmMap中没有的信息放入confirmMap
        for (Map.Entry<String, Set<String>> entry : dimAndMemberSetMap.entrySet()) {
            // Existing entries keep their members.
            if (confirmMap.containsKey(entry.getKey())) {
                continue;
            }
            Set<String> memberStringSet = entry.getValue();
            // A dimension is added only when every area that determines it agrees on one member.
            // An area that leaves it undetermined does not count against it. For example,
            // Version=V1 in two areas and V2 in a third gives {V1,V2} and is skipped, while
            // Scenario=S1 determined in only one area is added.
            if (CollectionUtils.isNotEmpty(memberStringSet) && memberStringSet.size() == 1) {
                confirmMap.put(entry.getKey(), memberStringSet.iterator().next());
            }
        }
    }

    /**
     * 构建维度和成员的映射表。
     * 该方法会从数据区域项的行、列和隐藏区域中提取维度和成员信息，并将其存储到 confirmMap 中。
     *
     * @param dataAreaItem 数据区域项，包含行、列和隐藏区域的维度和成员信息，不能为 null
     * @return 构建好的维度和成员映射表，不为 null
     */
    public static Map<String, String> buildConfirmMap(DataAreaItem dataAreaItem) {
        // Starts from an empty map, so the result holds only what this one area determines.
        return buildConfirmMap(dataAreaItem, new HashMap<>(16));
    }

    /**
     * 构建维度和成员的映射表。
     * 该方法会从数据区域项的行、列和隐藏区域中提取维度和成员信息，并将其添加到 confirmMap 中。
     *
     * @param dataAreaItem 数据区域项，包含行、列和隐藏区域的维度和成员信息，不能为 null
     * @param confirmMap   已有的维度和成员映射表，不能为 null
     * @return 更新后的维度和成员映射表，不为 null
     */
    public static Map<String, String> buildConfirmMap(DataAreaItem dataAreaItem, Map<String, String> confirmMap) {
        // Row, then column, then hidden dimensions are applied; when a dimension appears in more
        // than one part, the first part that determines a member wins. The same map instance that
        // was passed in is returned.
        if (dataAreaItem.getRow() != null && CollectionUtils.isNotEmpty(dataAreaItem.getRow().getDims())) {
            for (DimsItem dimsItem : dataAreaItem.getRow().getDims()) {
                addToConfirmMap(dimsItem, confirmMap);
            }
        }
        if (dataAreaItem.getCol() != null && CollectionUtils.isNotEmpty(dataAreaItem.getCol().getDims())) {
            for (DimsItem dimsItem : dataAreaItem.getCol().getDims()) {
                addToConfirmMap(dimsItem, confirmMap);
            }
        }
        if (dataAreaItem.getHideArea() != null && CollectionUtils.isNotEmpty(dataAreaItem.getHideArea().getDims())) {
            for (DimsItem dimsItem : dataAreaItem.getHideArea().getDims()) {
                addToConfirmMap(dimsItem, confirmMap);
            }
        }
        return confirmMap;
    }


    /**
     * Builds the exception but does not throw it, so the caller chooses when to throw. The model
     * is found through the report structure's model id, and each missing dimension number is
     * turned into its name.
     */
    public static IllegalArgumentException buildAbsentDimException(TemplateStructureCachePojo templateStructureCachePojo, List<String> dimNumberStringList) {
        // 根据缺失的维度编码从modelCacheHelper获取维度名称
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(templateStructureCachePojo.getReportStructureRs().getModelId()));
        List<String> dimNameStringList = dimNumberStringList.stream().map(item -> {
            Dimension dimension = modelCacheHelper.getDimension(item);
            if (dimension == null) {
                // A dimension number that is unknown to the model fails at once with a different
                // message, before the list of names is complete.
                throw new IllegalArgumentException(ResManager.loadResFormat("%1$s体系下%2$s维度不存在。", "EpmToolUtils_2", "epm-eb-ai", templateStructureCachePojo.getReportStructureRs().getModelName(), item));
            }
            return "'" + dimension.getName() + "'";
        }).collect(Collectors.toList());
        // Names are wrapped in single quotes and joined with commas in the order of
        // dimNumberStringList, for example 'n1','n2' for two missing dimensions.
        return new IllegalArgumentException(ResManager.loadResFormat("%1$s维度的维度成员未指定。", "EpmToolUtils_3", "epm-eb-ai", String.join(",", dimNameStringList)));
    }


    /**
     * Unions member numbers per dimension number across the page, hidden and row/column lists. A
     * dimension listed with no members still gets a key with an empty set. Unlike
     * getMatchDataAreaList, no blank or null member numbers are filtered out.
     */
    public static Map<String, Set<String>> dimAndMemberSetMap(List<DimsItem> pageDimsItemList, List<DimsItem> hideDimsItemList, List<DimsItem> rowcolDimsItemList) {
        Map<String, Set<String>> dimAndMemberStringSetMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(pageDimsItemList)) {
            for (DimsItem dimsItem : pageDimsItemList) {
                Set<String> memberNumberStringSet = dimAndMemberStringSetMap.computeIfAbsent(dimsItem.getDimNumber(), k -> new HashSet<>(16));
                if (CollectionUtils.isNotEmpty(dimsItem.getMembers())) {
                    memberNumberStringSet.addAll(dimsItem.getMembers().stream().map(MembersItem::getMemberNumber).collect(Collectors.toSet()));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(hideDimsItemList)) {
            for (DimsItem dimsItem : hideDimsItemList) {
                Set<String> memberNumberStringSet = dimAndMemberStringSetMap.computeIfAbsent(dimsItem.getDimNumber(), k -> new HashSet<>(16));
                if (CollectionUtils.isNotEmpty(dimsItem.getMembers())) {
                    memberNumberStringSet.addAll(dimsItem.getMembers().stream().map(MembersItem::getMemberNumber).collect(Collectors.toSet()));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(rowcolDimsItemList)) {
            for (DimsItem dimsItem : rowcolDimsItemList) {
                Set<String> memberNumberStringSet = dimAndMemberStringSetMap.computeIfAbsent(dimsItem.getDimNumber(), k -> new HashSet<>(16));
                if (CollectionUtils.isNotEmpty(dimsItem.getMembers())) {
                    memberNumberStringSet.addAll(dimsItem.getMembers().stream().map(MembersItem::getMemberNumber).collect(Collectors.toSet()));
                }
            }
        }
        return dimAndMemberStringSetMap;
    }


    public static List<DimsItem> getRowColDimsItemList(List<DataAreaItem> dataAreaItemList) {
        if (CollectionUtils.isEmpty(dataAreaItemList)) {
            return Collections.emptyList();
        }
        // 在DataAreaItem中，维度信息在多个区域中可能出现重复维度，但成员属于不同维度成员，需要合并
        Map<String, Pair<DimsItem, List<MembersItem>>> rowcolDimsItemMap = new LinkedHashMap<>(16);
        // Parts are merged in column, row, then hidden order for each area, and areas are taken in
        // list order.
        for (DataAreaItem dataAreaItem : dataAreaItemList) {
            // 遍历col的维度信息
            if (dataAreaItem.getCol() != null && dataAreaItem.getCol().getDims() != null) {
                EpmToolUtils.addToTemplateStructureMap(rowcolDimsItemMap, dataAreaItem.getCol().getDims());
            }
            if (dataAreaItem.getRow() != null && dataAreaItem.getRow().getDims() != null) {
                EpmToolUtils.addToTemplateStructureMap(rowcolDimsItemMap, dataAreaItem.getRow().getDims());
            }
            if (dataAreaItem.getHideArea() != null && dataAreaItem.getHideArea().getDims() != null) {
                EpmToolUtils.addToTemplateStructureMap(rowcolDimsItemMap, dataAreaItem.getHideArea().getDims());
            }
        }
        // Pair<DimsItem, List<MembersItem>> 去重
        ArrayList<DimsItem> rowcolDimsItemList = new ArrayList<>(rowcolDimsItemMap.size());
        for (Map.Entry<String, Pair<DimsItem, List<MembersItem>>> entry : rowcolDimsItemMap.entrySet()) {
            Pair<DimsItem, List<MembersItem>> pair = entry.getValue();
            // Removes duplicate members by member number, keeping the first occurrence and its
            // position. For example, Account with [a1,a2] in the column and [a2,a3] in the row
            // yields [a1,a2,a3].
            Map<String, MembersItem> deduplicateMembersItemMap = pair.getRight().stream().collect(Collectors.toMap(MembersItem::getMemberNumber, m -> m, (v1, v2) -> v1, LinkedHashMap::new));
            // The first DimsItem seen for each dimension is reused and its member list replaced,
            // so the input data areas are modified in place.
            rowcolDimsItemList.add(pair.getLeft().setMembers(new ArrayList<>(deduplicateMembersItemMap.values())));
        }
        return rowcolDimsItemList;
    }


    /**
     * Like findRootNodeAndCurrentNodeByIdAndParentId but matches on id alone, so when a cell
     * appears in several places the first occurrence in roots order and depth-first order is
     * returned.
     */
    public static Pair<CellRelationNode, CellRelationNode> findRootNodeAndCurrentNodeById(List<CellRelationNode> roots, String idString) {
        if (CollectionUtils.isEmpty(roots)) {
            return null;
        }
        for (CellRelationNode root : roots) {
            CellRelationNode found = findNodeByIdRecursive(root, idString);
            if (found != null) {
                return Pair.of(root, found);
            }
        }
        return null;
    }


    /**
     * Same traversal order as findNodeByIdAndParentIdRecursive: the node, then
     * aggregation-dimension children, then rule children. targetId must be non-null.
     */
    public static CellRelationNode findNodeByIdRecursive(CellRelationNode node, String targetId) {
        // 当id相同时才返回
        if (targetId.equals(node.getId())) {
            return node;
        }
        // 递归查找aggregationDim的children
        if (CollectionUtils.isNotEmpty(node.getAggregationDim())) {
            for (CellAggregationDim dim : node.getAggregationDim()) {
                if (CollectionUtils.isNotEmpty(dim.getChildren())) {
                    for (CellRelationNode child : dim.getChildren()) {
                        CellRelationNode found = findNodeByIdRecursive(child, targetId);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        // 递归查找rule的children
        if (node.getRule() != null && CollectionUtils.isNotEmpty(node.getRule().getChildren())) {
            for (CellRelationNode child : node.getRule().getChildren()) {
                CellRelationNode found = findNodeByIdRecursive(child, targetId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String getKeyString(BaseRsOrChildItemPojo baseRsOrChildItemPojo) {
        Path path = baseRsOrChildItemPojo.getPath();
        String modelNumber = path.getModelNumber();
        // The TreeMap sorts the data by dimension number, so the same cell with differently
        // ordered data gives the same key. For example, model M with data {B:b,A:a} yields M_
        // followed by the JSON of {A:a,B:b}. The dataset number is not part of the key, and path
        // data must be non-null.
        Map<String, String> map = new TreeMap<>(path.getData());
        return modelNumber + "_" + JsonUtils.getJsonString(map);
    }


    /**
     * Uses the path key as the node id instead of a generated one, so the same cell gets the same
     * id wherever it appears, and no parentId is set. The first registration for a key is kept,
     * and the dataset number is not stored; item.getPath() must be non-null.
     */
    public static CellRelationNode convertChildItem2(ChildrenItem item, Map<String, CellPathInfo> idCellMap) {
        if (item == null) return null;
        String currentIdString = getKeyString(item);
        CellRelationNode node = new CellRelationNode()
                .setCellType(item.getCellType())
                .setDescription(item.getDescription())
                .setValue(item.getValue())
                .setId(currentIdString);
        if (!idCellMap.containsKey(currentIdString)) {
            CellPathInfo pathInfo = new CellPathInfo().setData(item.getPath().getData()).setModelNumber(item.getPath().getModelNumber());
            idCellMap.put(currentIdString, pathInfo);
        }
        // Recursion goes only through the methods ending in 2, so ids for the whole subtree are
        // path keys.
        convertAggregationDim2(node, item.getAggregationDim(), idCellMap);
        convertRule2(node, item.getRule(), idCellMap);
        return node;
    }

    /**
     * Mirrors convertAggregationDim but builds children with convertChildItem2, so no parent ids
     * are assigned; null or empty input leaves aggregationDim unset.
     */
    public static void convertAggregationDim2(CellRelationNode node, List<AggregationDimItem> aggDims, Map<String, CellPathInfo> idCellMap) {
        if (aggDims == null || aggDims.isEmpty()) {
            return;
        }
        List<CellAggregationDim> dimList = new ArrayList<>(aggDims.size());
        for (AggregationDimItem aggDim : aggDims) {
            List<CellRelationNode> children = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(aggDim.getChildren())) {
                for (ChildrenItem child : aggDim.getChildren()) {
                    CellRelationNode childNode = convertChildItem2(child, idCellMap);
                    if (childNode != null) {
                        children.add(childNode);
                    }
                }
            }
            dimList.add(new CellAggregationDim()
                    .setDimNumber(aggDim.getDimNumber())
                    .setDimName(aggDim.getDimName())
                    .setChildren(children));
        }
        node.setAggregationDim(dimList);
    }

    /**
     * Mirrors convertRule with convertChildItem2: a null rule leaves node.rule unset, otherwise a
     * CellRule is set even with no children.
     */
    public static void convertRule2(CellRelationNode node, Rule rule, Map<String, CellPathInfo> idCellMap) {
        if (rule == null) return;
        List<CellRelationNode> children = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(rule.getChildren())) {
            for (ChildrenItem child : rule.getChildren()) {
                CellRelationNode childNode = convertChildItem2(child, idCellMap);
                if (childNode != null) {
                    children.add(childNode);
                }
            }
        }
        node.setRule(new CellRule()
                .setRuleStr(rule.getRuleStr())
                .setChildren(children));
    }

    public static Map<String, String> convertObjectNodeToMap(JsonNode jsonNodeElement) {
        // A null, empty or non-object node yields an immutable empty map, which callers cannot add
        // to.
        if (jsonNodeElement == null || jsonNodeElement.isEmpty() || !jsonNodeElement.isObject()) {
            return Collections.emptyMap();
        }
        // 首先，尝试获取dimAndMemberPojoList，这是一个JsonNode，判断类型是否为array
        JsonNode dimAndMemberPojoListJsonNode = jsonNodeElement.get("dimAndMemberPojoList");
        // key为维度，value为成员。
        Map<String, String> dimAndMemberMap = Maps.newHashMapWithExpectedSize(jsonNodeElement.size());
        // List form: {"dimAndMemberPojoList":[{"dimNumber":"D","memberNumber":"m"}]} gives {D:m}.
        // Entries with a missing or blank dimNumber are skipped, a missing memberNumber stores
        // null, and a later entry for the same dimension overwrites an earlier one. All other
        // fields are ignored in this form.
        if (dimAndMemberPojoListJsonNode != null && dimAndMemberPojoListJsonNode.isArray()) {
            // 存在时以dimAndMemberPojoListJsonNode为准
            // forEach获取dimAndMemberPojoJsonNode，并尝试获取dimNumber和memberNumber
            dimAndMemberPojoListJsonNode.forEach(dimAndMemberPojoJsonNode -> {
                JsonNode memberNumberJsonNode = dimAndMemberPojoJsonNode.get("memberNumber");
                String memberNumberString = null;
                if (memberNumberJsonNode != null) {
                    memberNumberString = memberNumberJsonNode.asText();
                }
                JsonNode dimNumberJsonNode = dimAndMemberPojoJsonNode.get("dimNumber");
                String dimNumberString = null;
                if (dimNumberJsonNode != null) {
                    dimNumberString = dimNumberJsonNode.asText();
                }
                // 如果dimNumberString不为空，则将其添加到dimAndMemberMap中
                if (StringUtils.isNotBlank(dimNumberString)) {
                    dimAndMemberMap.put(dimNumberString, memberNumberString);
                }
            });
            return dimAndMemberMap;
        }
        // 如果找不到，维度和成员都在该jsonNodeElement中，对其取fieldName
        jsonNodeElement.fieldNames().forEachRemaining(fieldName -> {
            JsonNode valueJsonNode = jsonNodeElement.get(fieldName);
            if (valueJsonNode == null) {
                dimAndMemberMap.put(fieldName, null);
                return;
            }
            dimAndMemberMap.put(fieldName, valueJsonNode.asText());
        });
        return dimAndMemberMap;
    }

    public static List<Map<String, String>> getDimAndMemberMapList(Map<String, Object> params) {
        List<Map<String, String>> dimAndMemberMapList = Collections.emptyList();
        // Returns an immutable empty list when the key is missing, or when its value does not
        // serialize to a non-empty JSON array.
        Object dimAndMemberMapListObject = params.get("dimAndMemberMapList");
        if (dimAndMemberMapListObject == null) {
            return dimAndMemberMapList;
        }
        // Serializing to a JSON string and reading it back accepts any object form that serializes
        // to an array, such as a list of maps.
        JsonNode jsonNode = JsonUtils.readTree(JsonUtils.getJsonString(dimAndMemberMapListObject));
        if (jsonNode == null || jsonNode.isEmpty() || !jsonNode.isArray()) {
            return dimAndMemberMapList;
        }
        // 对其进行forEach操作，逐个调用convertObjectNodeToMap
        List<Map<String, String>> convertedMapList = new ArrayList<>(jsonNode.size());
        // Each array element becomes one map, and elements that are not objects become empty maps,
        // so the output keeps the array's length and order.
        jsonNode.forEach(jsonNodeElement -> {
            // 调用convertObjectNodeToMap方法
            convertedMapList.add(convertObjectNodeToMap(jsonNodeElement));
        });
        return convertedMapList;
    }



}
