/*
 * Answers chat-driven data queries on a budget model and drills each returned cell down into the
 * members or rule operands that make it up. result and doQueryAndTrace parse a JSON request into a
 * DataQueryOrTraceRq, and the dataset is reset to the one owning the request's Account member
 * before querying. doQueryAndTraceByDataQueryOrTraceRq runs one query and turns each returned row
 * into a DataQueryOrTraceRsItem through buildRsItem, which recurses through aggregation children
 * and buildRule operands until the requested trace level is reached. When a maxCellSize above one
 * is given, the first pass does no drilling, and completeByMaxCellSize then expands the tree level
 * by level until the remaining cell budget would be exceeded.
 */
package kd.epm.eb.ai.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.ai.enums.BudgetCellTypeEnum;
import kd.epm.eb.ai.pojo.CellTypePojo;
import kd.epm.eb.ai.pojo.EpmTriple;
import kd.epm.eb.ai.utils.ChatbiUtils;
import kd.epm.eb.ai.utils.EpmActionUtils;
import kd.epm.eb.ai.vo.dataqueryortrace.rq.DataQueryOrTraceRq;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.AggregationDimItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.ChildrenItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Combination;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Path;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Rule;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.sdk.epm.eb.mservice.data.ShrekServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

//聊天BI--取数下钻工具 v3版本
public class DataQueryV3ServiceImpl {
    private static final Log logger = LogFactory.getLog(DataQueryV3ServiceImpl.class);

    /**
     * Tag passed to every log call in this class and as the first argument of createResultMap.
     */
    public static final String DATA_QUERY_SERVICE_V3 = "DATA_QUERY_SERVICE_V3";

    /**
     * Returns the single shared instance; the instance holds no fields, so callers share no state
     * through it.
     */
    public static DataQueryV3ServiceImpl getInstance() {
        return DataQueryV3ServiceImpl.Inner.INSTANCE;
    }

    /**
     * Holder class: the JVM initialises it, and so creates the instance, only on the first
     * getInstance call, and class initialisation is thread-safe.
     */
    private static class Inner {
        private static final DataQueryV3ServiceImpl INSTANCE = new DataQueryV3ServiceImpl();
    }

    public Map<String, Object> result(Map<String, String> inputParamMap) {
        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE_V3, "inputParamMap", () -> JsonUtils.getJsonString(inputParamMap));
        // The raw input carries the request as a JSON string under "params", and that JSON wraps
        // the real parameters in its own "params" object, hence the two lookups.
        String promptOutputString = inputParamMap.get("params");
        if (StringUtils.isBlank(promptOutputString)) {
            throw new KDBizException(ResManager.loadResFormat("入参为空，请检查。","DataQueryToolAction_1","epm-eb-ai"));
        }

        Map<String, Object> params;
        try {
            params = JsonUtils.readValue(promptOutputString, new TypeReference<Map<String, Object>>() {});
            // A missing inner object fails requireNonNull and a non-object value fails the cast;
            // both land in the catch and surface as the generic bad-input error.
            params = Objects.requireNonNull((Map<String, Object>) params.get("params"));
        } catch (Exception e) {
            logger.error(DATA_QUERY_SERVICE_V3, e);
            // A KDBizException is rethrown as is so its message is kept; any other failure becomes
            // the localized bad-input message.
            if(e instanceof KDBizException){
                throw e;
            }
            throw new KDBizException(ResManager.loadResFormat(  "入参不正确，请检查。","DataQueryToolAction_2","epm-eb-ai"));
        }


        return EpmActionUtils.createResultMap(DATA_QUERY_SERVICE_V3, doQueryAndTrace(params));
    }

    /**
     * Round-trips the map through JSON so Jackson binds it onto DataQueryOrTraceRq; a value that
     * cannot be bound fails here with the same bad-input error as result.
     */
    public List<DataQueryOrTraceRsItem> doQueryAndTrace(Map<String, Object> inputParamMap) {
        DataQueryOrTraceRq rq;
        try {
            rq = JsonUtils.readValue(JsonUtils.getJsonString(inputParamMap), new TypeReference<DataQueryOrTraceRq>() {});
        } catch (Exception e) {
            logger.error(DATA_QUERY_SERVICE_V3, e);
            if(e instanceof KDBizException){
                throw e;
            }
            throw new KDBizException(ResManager.loadResFormat(  "入参不正确，请检查。","DataQueryToolAction_2","epm-eb-ai"));
        }
        return doQueryAndTraceByWithMaxCellSizeInteger(rq);
    }

    /**
     * Runs one query for the whole request and builds a result item per returned data row,
     * drilling each down to rq's trace level (0 when unset, meaning no drilling). Returns an empty
     * list when dimension or member validation fails or the query yields no data rows; a row that
     * buildRsItem rejects is dropped rather than failing the call.
     */
    public List<DataQueryOrTraceRsItem> doQueryAndTraceByDataQueryOrTraceRq(DataQueryOrTraceRq rq) {
        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE_V3, "doQueryAndTraceByDataQueryOrTraceRq", () -> JsonUtils.getJsonString(rq));
        //校验模型是否存在
        IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(rq.getModelNumber());

        Dataset dataset = EpmActionUtils.getDatasetByDatasetNumber(modelCacheHelper, rq.getDatasetNumber());
        int traceLevelInt = rq.getTraceLevel() != null ? rq.getTraceLevel() : 0;
        // Rows are merged per dimension, so [{Account:A, Entity:E1}, {Account:A, Entity:E2}]
        // becomes {Account:[A], Entity:[E1, E2]}.
        Map<String, Set<String>> inputMap = convertDataToInputMap(rq.getData());
        Set<String> datasetDimensionNumberStringSet = modelCacheHelper.getDimensionList(dataset.getId()).stream()
                .map(BaseCache::getNumber).collect(Collectors.toSet());//数据集维度集合

        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE_V3, "datasetDimensionNumberStringSet", () -> JsonUtils.getJsonString(datasetDimensionNumberStringSet));
        //校验维度、成员是否存在
        boolean requestCheckResultBoolean = EpmActionUtils.checkQueryMemberParamBoolean(datasetDimensionNumberStringSet, inputMap);
        if (!requestCheckResultBoolean) {
            return Collections.emptyList();
        }
        //取数
        Map<String, Object> queryParams = Maps.newHashMapWithExpectedSize(3);
        queryParams.put("modelNumber", rq.getModelNumber());
        queryParams.put("datasetNumber", rq.getDatasetNumber());
        queryParams.put("data", inputMap);
        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE_V3, "queryParams", () -> JsonUtils.getJsonString(queryParams));
        List<Object[]> dataObjectArrayList = new ShrekServiceImpl().queryData(queryParams);

        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE_V3, "dataObjectArrayList", () -> JsonUtils.getJsonString(dataObjectArrayList));
        // Row 0 of the query result is read as the header, as buildRsItem also does, so a size of
        // one means there are no data rows.
        if (CollectionUtils.isEmpty(dataObjectArrayList) || dataObjectArrayList.size() <= 1) {
            return Collections.emptyList();
        }
        // An empty set means every aggregation dimension is drilled; a non-blank traceDim limits
        // drilling to that one dimension.
        Set<String> traceDimStringSet = new HashSet<>(1);
        String traceDimString = rq.getTraceDim();

        if (StringUtils.isNotBlank(traceDimString)) {
            traceDimStringSet.add(traceDimString);
        }
        // These report versions and data types are added to each per-cell query in buildRsItem, so
        // other version/data-type combinations of the same cell come back too.
        Pair<Set<String>, Set<String>> reportVersionAndDataTypePair = DataQueryV2ServiceImpl.getReportVersionAndDataTypePair(modelCacheHelper);
        // The fixed value 20 is passed unchanged through every buildRsItem and getCombinationList
        // call down to getEpmTripleList.
        int versionAndDataTypeLimitInt = 20;
        List<DataQueryOrTraceRsItem> resultList = new LinkedList<>();
        // Each row arrives as a pair whose right side maps dimension number to member number;
        // buildRsItem queries that single cell again at level 0.
        DataQueryV2ServiceImpl.consumerDataObject(dataObjectArrayList, pair -> {
            DataQueryOrTraceRsItem rsItem = buildRsItem(modelCacheHelper, dataset, pair.getRight(), 0, traceLevelInt, traceDimStringSet, reportVersionAndDataTypePair, versionAndDataTypeLimitInt);
            if (rsItem != null) {
                resultList.add(rsItem);
            }
        });
        return resultList;
    }


    /**
     * Builds the result node for one fully specified cell: re-queries it with report versions and
     * data types added, reads its own value and sibling combinations, classifies the cell, and for
     * aggregation or rule cells recurses while currentTraceLevelInt is below traceLevelInt.
     * Returns null when the dimension check fails, the query returns no data rows, or the exact
     * requested combination is absent from the result.
     */
    public static DataQueryOrTraceRsItem buildRsItem(IModelCacheHelper modelCacheHelper, Dataset dataset, Map<String, String> dimAndMemberMap
            , int currentTraceLevelInt, int traceLevelInt, Set<String> traceDimStringSet, Pair<Set<String>, Set<String>> reportVersionAndDataTypePair
            , int versionAndDataTypeLimitInt) {
        Set<String> datasetDimensionNumberStringSet = modelCacheHelper.getDimensionList(dataset.getId()).stream()
                .map(BaseCache::getNumber).collect(Collectors.toSet());//数据集维度集合
        boolean requestCheckResultBoolean = EpmActionUtils.checkQueryMemberParamBooleanV2(datasetDimensionNumberStringSet, dimAndMemberMap);
        if (!requestCheckResultBoolean) {
            return null;
        }
        // Each member is wrapped in its own mutable set so the Version and DataType sets can be
        // widened below.
        Map<String, Set<String>> inputMap = Maps.newHashMapWithExpectedSize(dimAndMemberMap.size());

        dimAndMemberMap.forEach((k, v) -> {
            inputMap.put(k, Sets.newHashSet(v));
        });


        // The copy is shallow: both maps share the same sets, so the addAll calls also change
        // inputMap, which is not read again. The calls need Version and DataType entries in
        // dimAndMemberMap.
        Map<String, Set<String>> extraDataMap = new HashMap<>(inputMap);
        extraDataMap.get(SysDimensionEnum.Version.getNumber()).addAll(reportVersionAndDataTypePair.getLeft());
        extraDataMap.get(SysDimensionEnum.DataType.getNumber()).addAll(reportVersionAndDataTypePair.getRight());


        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("modelNumber", modelCacheHelper.getModelobj().getNumber());
        params.put("datasetNumber", dataset.getNumber());
        params.put("data", extraDataMap);
        List<Object[]> dataObjectArrayList = new ShrekServiceImpl().queryData(params);
        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE_V3, "dataObjectArrayList", () -> JsonUtils.getJsonString(dataObjectArrayList));
        if (CollectionUtils.isEmpty(dataObjectArrayList) || dataObjectArrayList.size() <= 1) {
            return null;
        }
        // Header row: the dimension numbers that fix the column order of member numbers in each
        // data row.
        List<String> dimensionNumberStringList = Arrays.stream(dataObjectArrayList.get(0)).map(item -> (String) item).collect(Collectors.toList());

        Map<String, Pair<String, List<String>>> signMap = new HashMap<>(16);//# 分割的维度成员字符串--完整行数据


        // In data rows, column 0 is the cell value and the rest are member numbers; the key joins
        // those members with #, e.g. Acc1#Ent1#V1#DT1 maps to its value and member list. A later
        // row with the same key overwrites an earlier one.
        for (int i = 1; i < dataObjectArrayList.size(); i++) {
            Object[] dataObjectArray = dataObjectArrayList.get(i);
            List<String> memberNumberStringList = new ArrayList<>(dataObjectArray.length - 1);
            for (int j = 1; j < dataObjectArray.length; j++) {
                memberNumberStringList.add((String) dataObjectArray[j]);
            }
            signMap.put(String.join("#", memberNumberStringList), Pair.of(Convert.toStr(dataObjectArray[0]), memberNumberStringList));
        }

        // The rows are not needed once copied into signMap; clearing the list releases them before
        // any recursion below.
        dataObjectArrayList.clear();
        // Builds the requested cell's key in header order so it lines up with the signMap keys;
        // the other keys in signMap are the same cell under the added versions and data types.
        List<String> memberNumberStringList = dimensionNumberStringList.stream().map(dimAndMemberMap::get).collect(Collectors.toList());

        Pair<String, List<String>> currentPair = signMap.get(String.join("#", memberNumberStringList));
        // Data came back, but not for the exact requested members, so there is no value to report
        // for this cell.
        if (currentPair == null) {
            return null;
        }

        Path path = new Path().setModelNumber(modelCacheHelper.getModelobj().getNumber()).setDatasetNumber(dataset.getNumber()).setData(dimAndMemberMap);
        CellTypePojo cellTypePojo = EpmActionUtils.createCellTypeAggregationDimFormulaTripleV2(dimAndMemberMap, modelCacheHelper, dataset.getBusModelId());
        DataQueryOrTraceRsItem rsItem = new DataQueryOrTraceRsItem();
        rsItem.setPath(path);

        rsItem.setValue(currentPair.getLeft());

        rsItem.setCellType(cellTypePojo.getCellTypeString());
        rsItem.setDescription(EpmActionUtils.buildDescriptionString(dimAndMemberMap, modelCacheHelper, dataset.getBusModelId()));

        // signMap still holds every version/data-type variant of this cell, from which
        // getCombinationList picks the other combinations.
        rsItem.setOtherCombinationList(getCombinationList(memberNumberStringList, dimensionNumberStringList, reportVersionAndDataTypePair, signMap, modelCacheHelper, versionAndDataTypeLimitInt));
        Rule rule = null;
        List<AggregationDimItem> aggregationDimList = new LinkedList<>();
        // Only AGG and RULE cells get children; any other cell type ends with a null rule and an
        // empty aggregation list.
        if (BudgetCellTypeEnum.AGG.getNumber().equals(cellTypePojo.getCellTypeString())) {
            for (Dimension dimension : cellTypePojo.getDimensionList()) {
                // With a trace dimension given, every other aggregation dimension is left out of
                // the result entirely.
                if (CollectionUtils.isNotEmpty(traceDimStringSet) && !traceDimStringSet.contains(dimension.getNumber())) {
                    continue;
                }
                AggregationDimItem aggregationDimItem = new AggregationDimItem().setDimName(dimension.getName()).setDimNumber(dimension.getNumber());
                List<ChildrenItem> childrenList = new LinkedList<>();
                // At the depth limit the dimension is still listed, but with an empty children
                // list.
                if (currentTraceLevelInt < traceLevelInt) {
                    List<String> childExistDataMemberNumberList = DataQueryV2ServiceImpl.getChildExistDataMemberNumberList(modelCacheHelper, dataset, dimension, dimAndMemberMap);
                    if (CollectionUtils.isNotEmpty(childExistDataMemberNumberList)) {
                        for (String childMemberNumber : childExistDataMemberNumberList) {
                            // Each child cell is the parent's coordinates with only this
                            // dimension's member swapped for the child, e.g. Entity East becomes
                            // Entity East01.
                            Map<String, String> childDimAndMemberMap = new HashMap<>(dimAndMemberMap);
                            childDimAndMemberMap.put(dimension.getNumber(), childMemberNumber);
                            Member childMember = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), childMemberNumber);
                            // A child number not found in any view of the dimension is skipped
                            // rather than queried.
                            if (childMember == null) {
                                continue;
                            }
                            DataQueryOrTraceRsItem childRsItem = buildRsItem(modelCacheHelper, dataset, childDimAndMemberMap,
                                    currentTraceLevelInt + 1, traceLevelInt, traceDimStringSet, reportVersionAndDataTypePair, versionAndDataTypeLimitInt);
                            ChildrenItem childrenItem = ChatbiUtils.convertToChildrenItem(childRsItem);
                            // A null ChildrenItem is dropped, so the list holds only children that
                            // were converted.
                            if (childrenItem != null) {
                                childrenItem.setAggType(childMember.getAggType());
                                childrenList.add(childrenItem);
                            }
                        }
                    }

                }
                aggregationDimItem.setChildren(childrenList);
                aggregationDimList.add(aggregationDimItem);
            }
        } else if (BudgetCellTypeEnum.RULE.getNumber().equals(cellTypePojo.getCellTypeString())) {
            if (currentTraceLevelInt < traceLevelInt) {
                // The rule's members are built at currentTraceLevelInt + 1 inside buildRule, one
                // level below this rule cell, as aggregation children are.
                rule = buildRule(cellTypePojo.getReportShowBizRuleBo(), modelCacheHelper,
                        currentTraceLevelInt, traceLevelInt, traceDimStringSet, reportVersionAndDataTypePair, versionAndDataTypeLimitInt);
            }

        }

        rsItem.setRule(rule);
        rsItem.setAggregationDim(aggregationDimList);
        return rsItem;

    }


    //获取组合
    public static List<Combination> getCombinationList(List<String> currentMemberNumberStringList, List<String> dimensionNumberStringList
            , Pair<Set<String>, Set<String>> reportVersionAndDataTypePair
            , Map<String, Pair<String, List<String>>> signMap
            , IModelCacheHelper modelHelper
            , int versionAndDataTypeLimitInt) {
        // Returns the other version/data-type combinations of the current cell found in signMap,
        // resolved to member names. Both lists must be non-empty and of equal length, pairing each
        // member with its dimension by position, and both the version and data type sets must be
        // non-empty; otherwise the result is empty.
        if (CollectionUtils.isEmpty(currentMemberNumberStringList) || CollectionUtils.isEmpty(dimensionNumberStringList) || currentMemberNumberStringList.size() != dimensionNumberStringList.size()) {
            return Collections.emptyList();
        }
        if (reportVersionAndDataTypePair == null
                || CollectionUtils.isEmpty(reportVersionAndDataTypePair.getLeft())
                || CollectionUtils.isEmpty(reportVersionAndDataTypePair.getRight())) {
            return Collections.emptyList();
        }
        // Each triple is read as value, version number and data type number.
        List<EpmTriple<String, String, String>> otherEpmTripleList
                = DataQueryV2ServiceImpl.getEpmTripleList(currentMemberNumberStringList, dimensionNumberStringList, reportVersionAndDataTypePair, signMap, versionAndDataTypeLimitInt);
        if (CollectionUtils.isEmpty(otherEpmTripleList)) {
            return Collections.emptyList();
        }
        List<Combination> combinationList = new ArrayList<>(otherEpmTripleList.size());
        for (EpmTriple<String, String, String> epmTriple : otherEpmTripleList) {
            Member versionMember = modelHelper.getMember(SysDimensionEnum.Version.getNumber(), null, epmTriple.getMiddle());
            // A combination whose version or data type member cannot be resolved in the model is
            // skipped rather than failing the whole list.
            if (versionMember == null) {
                continue;
            }
            Member datatypeMember = modelHelper.getMember(SysDimensionEnum.DataType.getNumber(), null, epmTriple.getRight());
            if (datatypeMember == null) {
                continue;
            }
            Combination combination = new Combination()
                    .setValue(epmTriple.getLeft())
                    .setVersionName(versionMember.getName())
                    .setVersionNumber(versionMember.getNumber())
                    .setDataTypeName(datatypeMember.getName())
                    .setDataTypeNumber(datatypeMember.getNumber());
            combinationList.add(combination);

        }
        return combinationList;
    }

    /**
     * Turns a display rule into a Rule node: keeps the formula from its = sign on, swaps each
     * right-hand member reference for a placeholder, and builds each referenced cell one level
     * deeper as a child. ruleStr gets ${ruleNumber#n} placeholders, n counting from 1 in
     * right-member order and matched by each child's rid; ruleKeyStr gets ${#key#} placeholders
     * built from the member's model and dimension-member map.
     */
    public static Rule buildRule(ReportShowBizRuleBo reportShowBizRuleBo, IModelCacheHelper modelCacheHelper, int currentTraceLevelInt, int traceLevelInt, Set<String> traceDimStringSet, Pair<Set<String>, Set<String>> reportVersionAndDataTypePair
            , int versionAndDataTypeLimitInt) {

        Rule rule = new Rule();
        int indexInt = reportShowBizRuleBo.getFormulaString().indexOf("=");
        // indexOf gives -1 when there is no = sign, and 0 means an empty left side; both reject
        // the formula.
        if (indexInt <= 0) {
            throw new IllegalArgumentException("Invalid formula string: " + reportShowBizRuleBo.getFormulaString());
        }

        // The substring keeps the = itself, e.g. MBR:[x]=MBR:[a]+MBR:[b] becomes =MBR:[a]+MBR:[b].
        String formulaString = reportShowBizRuleBo.getFormulaString().substring(indexInt);
        String ruleKeyStr = formulaString;
        List<ReportShowBizRuleMemberBo> rightReportShowBizRuleMemberBoList = reportShowBizRuleBo.getRightMembers();


        // Stays the immutable empty list when the rule has no right members, so adding happens
        // only after it is replaced below.
        List<ChildrenItem> childrenList = Collections.emptyList();
        String modelNumberString = modelCacheHelper.getModelobj().getNumber();
        if (CollectionUtils.isNotEmpty(rightReportShowBizRuleMemberBoList)) {
            childrenList = new ArrayList<>(rightReportShowBizRuleMemberBoList.size());
            int ruleIndexInt = 0;
            for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : rightReportShowBizRuleMemberBoList) {
                // The counter advances even when a child is later dropped, so rids stay aligned
                // with their placeholders; for rule R1, =MBR:[a]+MBR:[b] becomes =${R1#1}+${R1#2}.
                String ridString = reportShowBizRuleBo.getNumber() + "#" + (++ruleIndexInt);
                formulaString = formulaString.replace("MBR:[" + reportShowBizRuleMemberBo.getMemberKey() + "]", "${" + ridString + "}");
                // The key path carries the model number and the operand's dimension-member map,
                // but no dataset number.
                String keyString = ChatbiUtils.getKeyString(new Path().setModelNumber(modelNumberString).setData(reportShowBizRuleMemberBo.getDimNumberToMemberNumber()));
                ruleKeyStr = ruleKeyStr.replace("MBR:[" + reportShowBizRuleMemberBo.getMemberKey() + "]", "${#" + keyString + "#}");
                // Each operand is looked up in its own dataset, which may differ from the dataset
                // of the rule cell.
                Dataset dataset = modelCacheHelper.getDataSet(reportShowBizRuleMemberBo.getDataSetId());

                DataQueryOrTraceRsItem childRsItem = buildRsItem(modelCacheHelper, dataset, reportShowBizRuleMemberBo.getDimNumberToMemberNumber()
                        , currentTraceLevelInt + 1, traceLevelInt, traceDimStringSet, reportVersionAndDataTypePair, versionAndDataTypeLimitInt);
                ChildrenItem childrenItem = ChatbiUtils.convertToChildrenItem(childRsItem);
                if (childrenItem != null) {
                    // The rid ties this child to its ${rid} placeholder in ruleStr.
                    childrenItem.setRid(ridString);
                    childrenList.add(childrenItem);
                }

            }


        }

        rule.setRuleStr(formulaString);
        rule.setChildren(childrenList);
        rule.setRuleKeyStr(ruleKeyStr);
        return rule;
    }


    /**
     * Null or empty input gives an immutable empty map; repeated members under one dimension
     * collapse into one set entry.
     */
    private static Map<String, Set<String>> convertDataToInputMap(List<Map<String, String>> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyMap();
        }
        Map<String, Set<String>> dataMap = Maps.newHashMapWithExpectedSize(dataList.size());
        for (Map<String, String> dataItem : dataList) {
            for (Map.Entry<String, String> entry : dataItem.entrySet()) {
                dataMap.computeIfAbsent(entry.getKey(), v -> new HashSet<>(1)).add(entry.getValue());
            }
        }
        return dataMap;
    }

    /**
     * Entry used by doQueryAndTrace. getDataSetNumberString throws unless data holds exactly one
     * row with an existing Account member, so this path accepts only single-row requests and takes
     * the dataset from that member, replacing the given datasetNumber when the number is not
     * blank.
     */
    public List<DataQueryOrTraceRsItem> doQueryAndTraceByWithMaxCellSizeInteger(DataQueryOrTraceRq rq) {
        String dataSetNumberString = getDataSetNumberString(rq);
        if (StringUtils.isNotBlank(dataSetNumberString)) {
            rq.setDatasetNumber(dataSetNumberString);
        }
        // A maxCellSize that is null, zero, one or less disables the budget, and the request's
        // trace level is used as given.
        Integer maxCellSizeInteger = rq.getMaxCellSize() != null && rq.getMaxCellSize() > 1 ? rq.getMaxCellSize() : null;

        if (maxCellSizeInteger == null) {
            return doQueryAndTraceByDataQueryOrTraceRq(rq);
        }
        // With a budget, the first pass does no drilling (the trace level falls back to 0) and the
        // budget alone decides how deep expansion goes.
        rq.setTraceLevel(null);
        List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = doQueryAndTraceByDataQueryOrTraceRq(rq);
        // If the top-level cells already fill or exceed the budget, they are returned unexpanded.
        if (CollectionUtils.isEmpty(dataQueryOrTraceRsItemList) || dataQueryOrTraceRsItemList.size() >= maxCellSizeInteger) {
            return dataQueryOrTraceRsItemList;
        }
        // The budget left covers only added child cells, e.g. maxCellSize 10 with 3 top-level
        // cells leaves 7.
        completeByMaxCellSize(dataQueryOrTraceRsItemList, new AtomicInteger(maxCellSizeInteger - dataQueryOrTraceRsItemList.size()));
        return dataQueryOrTraceRsItemList;


    }

    /**
     * Resolves the dataset that owns the request's Account member; each failure, from a wrong row
     * count to an unknown member or dataset, raises IllegalArgumentException with a localized
     * message.
     */
    public static Dataset getDataSet(DataQueryOrTraceRq rq) {
        if (CollectionUtils.isEmpty(rq.getData()) || rq.getData().size() != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("科目维度成员不存在。","DataQueryV3ServiceImpl_1","epm-eb-ai"));

        }
        String accountMemberNumberString = rq.getData().get(0).get(SysDimensionEnum.Account.getNumber());
        if (StringUtils.isBlank(accountMemberNumberString)) {
            throw new IllegalArgumentException(ResManager.loadKDString("科目维度成员不存在。","DataQueryV3ServiceImpl_1","epm-eb-ai"));

        }
        IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(rq.getModelNumber());

        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        if (accountMember == null) {
            throw new IllegalArgumentException(ResManager.loadResFormat("科目维度成员不存在:%1$s" ,"DataQueryV3ServiceImpl_2","epm-eb-ai",accountMemberNumberString));
        }

        Dataset dataSet = modelCacheHelper.getDataSet(accountMember.getDatasetId());
        if (dataSet == null) {
            throw new IllegalArgumentException(ResManager.loadResFormat( "数据集不存在:%1$s","DataQueryV3ServiceImpl_3","epm-eb-ai" ,accountMember.getDatasetId()));
        }
        return dataSet;
    }

    /**
     * Delegates to getDataSet, so a bad request throws here rather than yielding null.
     */
    public static String getDataSetNumberString(DataQueryOrTraceRq rq) {


        return getDataSet(rq).getNumber();

    }


    /**
     * 按剩余单元格数逐层下钻补全结果，直到剩余数量用尽
     */
    public <T extends BaseRsOrChildItemPojo> void completeByMaxCellSize(List<T> baseRsOrChildItemPojoList
            , AtomicInteger remainAtomicInteger) {
        // Breadth-first: one call handles one level, gathers the children it attached or found
        // into childrenbaseRsOrChildItemPojoList, and recurses on them after charging this level's
        // additions. sizeInt counts new children across the whole level and is checked against the
        // remaining budget before each attach, so the first overflow ends the whole expansion
        // while keeping what was already attached.
        if (CollectionUtils.isEmpty(baseRsOrChildItemPojoList) || remainAtomicInteger.get() <= 0) {
            return;
        }
        int sizeInt = 0;
        List<BaseRsOrChildItemPojo> childrenbaseRsOrChildItemPojoList = new LinkedList<>();
        for (BaseRsOrChildItemPojo baseRsOrChildItemPojo : baseRsOrChildItemPojoList) {
            // A rule cell whose operands are already known just queues them for the next level.
            if (BudgetCellTypeEnum.RULE.getNumber().equals(baseRsOrChildItemPojo.getCellType())) {
                if (baseRsOrChildItemPojo.getRule() != null && CollectionUtils.isNotEmpty(baseRsOrChildItemPojo.getRule().getChildren())) {
                    childrenbaseRsOrChildItemPojoList.addAll(baseRsOrChildItemPojo.getRule().getChildren());
                    continue;
                }
                if (baseRsOrChildItemPojo.getRule() == null || CollectionUtils.isEmpty(baseRsOrChildItemPojo.getRule().getChildren())) {
                    // Otherwise the cell is re-queried with trace level 1 to obtain its operands.
                    DataQueryOrTraceRsItem childrenDataQueryOrTraceRsItem
                            = doQueryAndTraceByBaseRsOrChildItemPojo(baseRsOrChildItemPojo, null);

                    if (childrenDataQueryOrTraceRsItem == null
                            || childrenDataQueryOrTraceRsItem.getRule() == null
                            || CollectionUtils.isEmpty(childrenDataQueryOrTraceRsItem.getRule().getChildren())) {
                        continue;
                    }
                    sizeInt += childrenDataQueryOrTraceRsItem.getRule().getChildren().size();


                    // Over budget: the whole expansion stops without attaching this rule's
                    // operands.
                    if (remainAtomicInteger.get() < sizeInt) {
                        return;
                    }
                    baseRsOrChildItemPojo.setRule(childrenDataQueryOrTraceRsItem.getRule());
                }

                if (baseRsOrChildItemPojo.getRule() != null && CollectionUtils.isNotEmpty(baseRsOrChildItemPojo.getRule().getChildren())) {
                    childrenbaseRsOrChildItemPojoList.addAll(baseRsOrChildItemPojo.getRule().getChildren());
                }
                continue;
            }

            if (!BudgetCellTypeEnum.AGG.getNumber().equals(baseRsOrChildItemPojo.getCellType())) {
                continue;
            }

            // An AGG cell with no dimensions yet is re-queried with trace level 1 across all its
            // dimensions.
            if (CollectionUtils.isEmpty(baseRsOrChildItemPojo.getAggregationDim())) {
                DataQueryOrTraceRsItem childrenDataQueryOrTraceRsItem
                        = doQueryAndTraceByBaseRsOrChildItemPojo(baseRsOrChildItemPojo, null);

                if (childrenDataQueryOrTraceRsItem == null || CollectionUtils.isEmpty(childrenDataQueryOrTraceRsItem.getAggregationDim())) {
                    continue;
                }
                List<AggregationDimItem> aggregationDimItemList = new ArrayList<>(16);
                for (AggregationDimItem aggregationDimItem : childrenDataQueryOrTraceRsItem.getAggregationDim()) {
                    aggregationDimItemList.add(aggregationDimItem);
                    if (CollectionUtils.isNotEmpty(aggregationDimItem.getChildren())) {


                        sizeInt += aggregationDimItem.getChildren().size();

                        // A dimension whose children would overflow the budget keeps its entry but
                        // loses its children; the list is attached anyway and the method then
                        // returns.
                        if (remainAtomicInteger.get() < sizeInt) {
                            aggregationDimItem.setChildren(null);
                        }
                    }
                }
                baseRsOrChildItemPojo.setAggregationDim(aggregationDimItemList);
                if (remainAtomicInteger.get() < sizeInt) {
                    return;
                }


            }


            if (CollectionUtils.isEmpty(baseRsOrChildItemPojo.getAggregationDim())) {
                continue;
            }

            // Dimensions that already have children are queued; a dimension without children is
            // re-queried alone through traceDim, and its children are attached only if they still
            // fit.
            for (AggregationDimItem aggregationDimItem : baseRsOrChildItemPojo.getAggregationDim()) {
                if (CollectionUtils.isNotEmpty(aggregationDimItem.getChildren())) {
                    childrenbaseRsOrChildItemPojoList.addAll(aggregationDimItem.getChildren());
                } else {
                    if (StringUtils.isBlank(aggregationDimItem.getDimNumber())) {
                        continue;
                    }

                    DataQueryOrTraceRsItem childrenDataQueryOrTraceRsItem = doQueryAndTraceByBaseRsOrChildItemPojo(baseRsOrChildItemPojo, aggregationDimItem.getDimNumber());
                    if (childrenDataQueryOrTraceRsItem == null) {
                        continue;
                    }
                    // The re-queried item lists only its drilled dimension, and the entry matching
                    // this dimension number supplies the children.
                    AggregationDimItem childAggregationDimItem = LambdaUtils.getTarget(childrenDataQueryOrTraceRsItem.getAggregationDim(),
                            item -> item.getDimNumber().equals(aggregationDimItem.getDimNumber()));
                    if (childAggregationDimItem != null && !CollectionUtils.isEmpty(childAggregationDimItem.getChildren())) {
                        sizeInt += childAggregationDimItem.getChildren().size();
                        if (remainAtomicInteger.get() < sizeInt) {
                            return;
                        }
                        aggregationDimItem.setChildren(childAggregationDimItem.getChildren());
                        childrenbaseRsOrChildItemPojoList.addAll(childAggregationDimItem.getChildren());
                    }
                }

            }
        }
        // This level's additions are charged to the shared budget before descending; recursion
        // stops on an empty next level or a budget at zero or below.
        remainAtomicInteger.addAndGet(-sizeInt);
        completeByMaxCellSize(childrenbaseRsOrChildItemPojoList, remainAtomicInteger);
    }

    /**
     * Rebuilds a one-row request from the item's path and runs it with trace level 1, so only one
     * level of children is built; a null traceDimString drills every aggregation dimension. The
     * dataset comes from the path, not from the Account member. Returns the first result item, or
     * null when the query produced none.
     */
    public DataQueryOrTraceRsItem doQueryAndTraceByBaseRsOrChildItemPojo(BaseRsOrChildItemPojo baseRsOrChildItemPojo, String traceDimString) {
        DataQueryOrTraceRq dataQueryOrTraceRq = new DataQueryOrTraceRq();
        dataQueryOrTraceRq.setTraceLevel(1);
        dataQueryOrTraceRq.setModelNumber(baseRsOrChildItemPojo.getPath().getModelNumber());
        dataQueryOrTraceRq.setDatasetNumber(baseRsOrChildItemPojo.getPath().getDatasetNumber());
        dataQueryOrTraceRq.setData(Lists.newArrayList(baseRsOrChildItemPojo.getPath().getData()));
        dataQueryOrTraceRq.setTraceDim(traceDimString);
        List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = doQueryAndTraceByDataQueryOrTraceRq(dataQueryOrTraceRq);
        if (CollectionUtils.isEmpty(dataQueryOrTraceRsItemList)) {
            return null;
        }
        return dataQueryOrTraceRsItemList.get(0);
    }


}
