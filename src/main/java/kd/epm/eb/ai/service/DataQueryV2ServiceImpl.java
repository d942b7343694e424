/*
 * Answers a data query: parses a JSON request, reads cube cells through
 * ShrekServiceImpl.queryData, and turns each returned cell into a nested map. Each map holds the
 * cell's value, cell type, description, values in other reported version and data-type
 * combinations, and a trace tree. result unwraps the payload and hands it to doQueryAndTrace,
 * which runs the top query and calls valueObjectMap once per row. valueObjectMap recurses through
 * getChildExistDataMemberNumberList for aggregated cells and through buildRuleMap for rule cells,
 * raising a level counter until it reaches traceLevel. Every query result is a List<Object[]>
 * whose first row holds dimension numbers and whose later rows hold the value followed by member
 * numbers in header order; all the row parsing here depends on that layout.
 */
package kd.epm.eb.ai.service;

import com.fasterxml.jackson.core.type.TypeReference;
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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.enums.BudgetCellTypeEnum;
import kd.epm.eb.ai.pojo.CellTypePojo;
import kd.epm.eb.ai.pojo.EpmTriple;
import kd.epm.eb.ai.utils.EpmActionUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.sdk.epm.eb.mservice.data.ShrekServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger; every method other than result and doQueryAndTrace is static,
 * so recursive calls share data only through their arguments.
 */
public class DataQueryV2ServiceImpl {

    private final static Log logger = LogFactory.getLog(DataQueryV2ServiceImpl.class);

    /**
     * Used as the log tag for every debug dump here and passed to createResultMap to label the
     * response.
     */
    public static final String DATA_QUERY_SERVICE = "DATA_QUERY_SERVICE";

    /**
     * Entry point: takes the raw request map, checks and unwraps the JSON payload, runs the query
     * and trace, and wraps the resulting list with EpmActionUtils.createResultMap.
     */
    public Map<String, Object> result(Map<String, String> inputParamMap) {
        // 日志打印
        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE, "inputParamMap", () -> JsonUtils.getJsonString(inputParamMap));
        // The payload arrives as a JSON string under the outer "params" key; a null, empty or
        // whitespace-only value stops here with the "input empty" business error before any
        // parsing.
        String promptOutputString = inputParamMap.get("params");
        if (StringUtils.isBlank(promptOutputString)) {
            throw new KDBizException(
                    ResManager.loadResFormat("入参为空，请检查。", "DataQueryToolAction_1", "epm-eb-ai"));
        }
        // 大模型输入内容
        Map<String, Object> params;
        try {
            params = JsonUtils.readValue(
                    promptOutputString,
                    new TypeReference<Map<String, Object>>() {

                    }
            );
            // The request body sits under a second "params" key inside the JSON. If that value is
            // missing or not a map, it fails here and becomes the invalid-input error.
            params = Objects.requireNonNull((Map<String, Object>) params.get("params"));
        } catch (Exception e) {
            logger.error(DATA_QUERY_SERVICE, e);
            // A KDBizException is rethrown as is so its own message survives; any other failure,
            // such as malformed JSON, becomes the generic "input incorrect" error.
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException(
                    ResManager.loadResFormat("入参不正确，请检查。", "DataQueryToolAction_2", "epm-eb-ai"));
        }
        // At this point params is the inner map, so doQueryAndTrace reads modelNumber,
        // datasetNumber, data and the trace settings from it.
        List<Map<String, Object>> resultList = doQueryAndTrace(params);
        return EpmActionUtils.createResultMap(DATA_QUERY_SERVICE, resultList);
    }




    /**
     * 查询数据并且溯源
     * @param params 请求参数
     * <pre>{@code Map<String, Object> params = new HashMap<>(7);
     * params.put("modelNumber", "XXXXXXXX");
     * params.put("datasetNumber", "XXXXXXXX");
     * Map<String, Set<String>> memberAndMemberNumberMap = new HashMap<>(16);
     * params.put("data",memberAndMemberNumberMap);
     * params.put("traceLevel", 3);
     * params.put("maxCellSize", 5);
     * params.put("versionAndDataTypeLimitInt",5);}</pre>
     * @return 返回计算结果
     */
    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> doQueryAndTrace(Map<String, Object> params){
        // "data" may come as a list of small maps; they are merged into one
        // dimension-to-member-set map, e.g. [{"Entity":"E1"},{"Entity":"E2"},{"Account":"A1"}]
        // becomes {Entity:[E1,E2], Account:[A1]}, and repeated pairs collapse in the set.
        Object dataObject = params.get("data");
        if (dataObject instanceof List) {
            List<Map<String,String>> originDataMapList = (List<Map<String, String>>) dataObject;
            Map<String, Set<String>> dataMap = Maps.newHashMapWithExpectedSize(originDataMapList.size());
            for (Map<String, String> originDataMap : originDataMapList) {
                for (Map.Entry<String, String> originDataMapEntry : originDataMap.entrySet()) {
                    dataMap.computeIfAbsent(originDataMapEntry.getKey(),v->new HashSet<>(1)).add(originDataMapEntry.getValue());
                }
            }
            // The merged map replaces the list in params because params itself is later passed to
            // queryData, which must see the map form.
            params.put("data",dataMap);
        }
        IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(params.get("modelNumber"));
        Dataset dataset = EpmActionUtils.getDatasetByDatasetNumber(modelCacheHelper, params.get("datasetNumber"));
        // traceLevel defaults to 0, which means no aggregation or rule children are traced at all;
        // the version and data-type limit defaults to 20 entries per cell.
        int traceLevelInt = Convert.toInt(params.get("traceLevel"), 0);
        Convert.toInt(params.get("maxCellSize"),null);
        int versionAndDataTypeLimitInt = Convert.toInt(params.get("versionAndDataTypeLimitInt"), 20);
        Map<String,Set<String>> inputMap = (Map<String, Set<String>>) params.get("data");
        Set<String> datasetDimensionNumberStringSet = modelCacheHelper.getDimensionList(dataset.getId())
                .stream()
                .map(Dimension::getNumber)
                .collect(Collectors.toSet());
        // The requested members are checked against the dataset's dimensions; on failure the
        // method returns an empty list without querying.
        if (!EpmActionUtils.checkQueryMemberParamBoolean(datasetDimensionNumberStringSet, inputMap)) {
            return Collections.emptyList();
        }
        // The whole params map goes to the query, so any extra keys in the request travel with it.
        List<Object[]> dataObjectArrayList = new ShrekServiceImpl().queryData(params);
        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE, "dataObjectArrayList", () -> JsonUtils.getJsonString(dataObjectArrayList));
        // A result with one row holds only the dimension header and no cells, so it is treated
        // like no result.
        if (CollectionUtils.isEmpty(dataObjectArrayList)
                ||dataObjectArrayList.size()<=1) {
            return Collections.emptyList();
        }
        // At most one trace dimension is accepted; an empty set means every aggregation dimension
        // is traced (see the filter in valueObjectMap).
        Set<String> traceDimStringSet = new HashSet<>(1);
        String traceDimString = (String)params.get("traceDim");
        if (StringUtils.isNotBlank(traceDimString)) {
            traceDimStringSet.add(traceDimString);
        }
        // Reported versions and data types are read once here and reused, unchanged, by every
        // recursive call.
        Pair<Set<String>,Set<String>> reportVersionAndDataTypePair =
                getReportVersionAndDataTypePair(modelCacheHelper);
        // Each data row starts at trace level 0; a row whose own lookup yields an empty map is
        // still added, so the list has one entry per data row.
        List<Map<String,Object>> valueObjectList = new LinkedList<>();
        consumerDataObject(dataObjectArrayList,
                pair -> {
                    valueObjectList.add(
                            valueObjectMap(modelCacheHelper,dataset,pair.getRight(),0,traceLevelInt,traceDimStringSet,reportVersionAndDataTypePair,versionAndDataTypeLimitInt)
                            );
                }
        );
        return valueObjectList;
    }

    /**
     * Builds the result map for one fully specified cell (one member per dimension) and recurses
     * into its children. It queries the cell together with all reported version and data-type
     * variants, then picks the cell's own value from that result. It returns an empty map when
     * validation, the query or the lookup fails.
     */
    @SuppressWarnings("unchecked")
    public static Map<String,Object> valueObjectMap(IModelCacheHelper modelCacheHelper,
            Dataset dataset,
            Map<String,String> dimAndMemberMap,
            int currentTraceLevelInt,
            int traceLevelInt,
            Set<String> traceDimStringSet,
            Pair<Set<String>,Set<String>> reportVersionAndDataTypePair,
            int versionAndDataTypeLimitInt){
        // The dimension set is recomputed per call because rule members passed in by buildRuleMap
        // may belong to a different dataset.
        Set<String> datasetDimensionNumberStringSet = modelCacheHelper.getDimensionList(dataset.getId())
                .stream()
                .map(Dimension::getNumber)
                .collect(Collectors.toSet());
        if (!EpmActionUtils.checkQueryMemberParamBooleanV2(datasetDimensionNumberStringSet, dimAndMemberMap)) {
            return Collections.emptyMap();
        }
        // Each member becomes a one-element set because queryData takes sets of members per
        // dimension.
        Map<String, Set<String>> inputMap = Maps.newHashMapWithExpectedSize(dimAndMemberMap.size());
        dimAndMemberMap.forEach((k,v)->{
            inputMap.put(k,Sets.newHashSet(v));
        });
        // Only the map is copied, so the Version and DataType sets are shared with inputMap and
        // are widened in place; both keys must be present or get returns null and addAll throws.
        Map<String, Set<String>> extraDataMap = new HashMap<>(inputMap);
        // Widening Version and DataType lets one query return the current cell plus every reported
        // variant that getVersionMapList needs.
        extraDataMap.get(SysDimensionEnum.Version.getNumber()).addAll(reportVersionAndDataTypePair.getLeft());
        extraDataMap.get(SysDimensionEnum.DataType.getNumber()).addAll(reportVersionAndDataTypePair.getRight());
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("modelNumber", modelCacheHelper.getModelobj().getNumber());
        params.put("datasetNumber", dataset.getNumber());
        params.put("data",extraDataMap);
        List<Object[]> dataObjectArrayList = new ShrekServiceImpl().queryData(params);
        EpmLogUtils.logWhenEnable(DATA_QUERY_SERVICE, "dataObjectArrayList", () -> JsonUtils.getJsonString(dataObjectArrayList));
        if (CollectionUtils.isEmpty(dataObjectArrayList)
                ||dataObjectArrayList.size()<=1) {
            return Collections.emptyMap();
        }
        List<String> dimensionNumberStringList = Arrays.stream(dataObjectArrayList.get(0))
                .map(item->(String)item)
                .collect(Collectors.toList());
        // Rows are indexed by their members joined with "#" in header order; e.g. header
        // [Entity,Account,Version,DataType] and row ["100","E1","A1","V1","D1"] give key
        // "E1#A1#V1#D1" mapped to ("100",[E1,A1,V1,D1]). A later row with the same key overwrites
        // an earlier one.
        Map<String,Pair<String,List<String>>> signMap = new HashMap<>(16);
        for (int i = 1; i < dataObjectArrayList.size(); i++) {
            Object[] dataObjectArray = dataObjectArrayList.get(i);
            List<String> memberNumberStringList = new ArrayList<>(dataObjectArray.length - 1);
            for (int j = 1; j < dataObjectArray.length; j++) {
                memberNumberStringList.add((String)dataObjectArray[j]);
            }
            signMap.put(
                    String.join("#",memberNumberStringList),
                    Pair.of(Convert.toStr(dataObjectArray[0]),memberNumberStringList)
                    );
        }
        // Only signMap and the header list are read from here on, so the raw rows are dropped.
        dataObjectArrayList.clear();
        // The cell's own key is built in header order; a header dimension missing from
        // dimAndMemberMap adds "null" to the key, the lookup misses and an empty map is returned.
        List<String> memberNumberStringList = dimensionNumberStringList
                .stream()
                .map(dimAndMemberMap::get)
                .collect(Collectors.toList());
        Pair<String,List<String>> currentPair = signMap.get(String.join("#", memberNumberStringList));
        if (currentPair==null) {
            return Collections.emptyMap();
        }
        Map<String,Object> valueObjectMap = Maps.newHashMapWithExpectedSize(8);
        Map<String,Object> pathMap = Maps.newHashMapWithExpectedSize(3);
        pathMap.put("modelNumber",modelCacheHelper.getModelobj().getNumber());
        pathMap.put("datasetNumber",dataset.getNumber());
        // The path records the single-member map, so a caller can rebuild the exact query for this
        // cell.
        pathMap.put("data",dimAndMemberMap);
        valueObjectMap.put("path",pathMap);
        valueObjectMap.put("value",currentPair.getLeft());
        // The cell type chooses the trace branch below: AGG traces child members, RULE traces the
        // members of the rule's formula, and any other type gets no children.
        CellTypePojo cellTypePojo =
                EpmActionUtils.createCellTypeAggregationDimFormulaTripleV2(dimAndMemberMap,modelCacheHelper, dataset.getBusModelId());
        valueObjectMap.put("cellType",cellTypePojo.getCellTypeString());
        valueObjectMap.put("description",
                EpmActionUtils.buildDescriptionString(dimAndMemberMap,modelCacheHelper,dataset.getBusModelId()));
        valueObjectMap.put(
                "version",
                getVersionMapList(
                        memberNumberStringList,
                        dimensionNumberStringList,
                        reportVersionAndDataTypePair,
                        signMap,
                        modelCacheHelper,
                        versionAndDataTypeLimitInt
                )
        );
        // rule and aggregationDim are always written, as empty collections when nothing is traced,
        // so the output keeps the same keys.
        Map<String,Object> ruleMap = Collections.emptyMap();
        List<Map<String,Object>> aggregationDimMapList = null;
        if (BudgetCellTypeEnum.AGG.getNumber().equals(cellTypePojo.getCellTypeString())) {
            for (Dimension dimension : cellTypePojo.getDimensionList()) {
                // With a trace dimension given, only that dimension is expanded; with none, every
                // dimension in the cell type is.
                if (CollectionUtils.isNotEmpty(traceDimStringSet)&&!traceDimStringSet.contains(dimension.getNumber())) {
                    continue;
                }
                Map<String,Object> aggregationDimMap = Maps.newHashMapWithExpectedSize(3);
                aggregationDimMap.put("dimName",dimension.getName());
                aggregationDimMap.put("dimNumber",dimension.getNumber());
                List<Map<String,Object>> childrenMapList = null;
                // Children exist only while the level is below traceLevel; with traceLevel 2, top
                // cells are level 0, their children level 1, grandchildren level 2 and have no
                // children of their own.
                if (currentTraceLevelInt<traceLevelInt) {
                    List<String> childExistDataMemberNumberList = getChildExistDataMemberNumberList(modelCacheHelper, dataset, dimension, dimAndMemberMap);
                    if (CollectionUtils.isNotEmpty(childExistDataMemberNumberList)) {
                        for (String childExistDataMemberNumberString : childExistDataMemberNumberList) {
                            // Each child map copies the parent's members and swaps in one child
                            // member, so the parent map is left unchanged.
                            Map<String,String> childExistDataDimAndMemberMap = new HashMap<>(dimAndMemberMap);
                            childExistDataDimAndMemberMap.put(dimension.getNumber(),childExistDataMemberNumberString);
                            if (childrenMapList==null) {
                                childrenMapList = new LinkedList<>();
                            }
                            Member childExistDataMember = modelCacheHelper.getMemberByAnyView(dimension.getNumber(), childExistDataMemberNumberString);
                            // A child number the cache cannot resolve is skipped, since its
                            // aggType could not be read.
                            if (childExistDataMember==null) {
                                continue;
                            }
                            Map<String, Object> childValueObjectMap = valueObjectMap(modelCacheHelper, dataset, childExistDataDimAndMemberMap, currentTraceLevelInt + 1, traceLevelInt, traceDimStringSet,reportVersionAndDataTypePair,versionAndDataTypeLimitInt);
                            if (MapUtils.isEmpty(childValueObjectMap)) {
                                continue;
                            }
                            // aggType is added by the parent because only the parent knows which
                            // child member was swapped in.
                            childValueObjectMap.put("aggType",childExistDataMember.getAggType());
                            childrenMapList.add(childValueObjectMap);
                        }
                    }
                }
                if (childrenMapList==null) {
                    childrenMapList = Collections.emptyList();
                }
                aggregationDimMap.put("children",childrenMapList);
                if (aggregationDimMapList==null) {
                    aggregationDimMapList = new LinkedList<>();
                }
                aggregationDimMapList.add(aggregationDimMap);
            }
        } else if (BudgetCellTypeEnum.RULE.getNumber().equals(cellTypePojo.getCellTypeString())) {
            // 溯源规则
            if (currentTraceLevelInt<traceLevelInt) {
                // buildRuleMap adds one level when it calls valueObjectMap, so rule members are
                // evaluated at currentTraceLevelInt + 1, as aggregation children are.
                ruleMap = buildRuleMap(
                        cellTypePojo.getReportShowBizRuleBo(),
                        modelCacheHelper,
                        currentTraceLevelInt,
                        traceLevelInt,
                        traceDimStringSet,
                        reportVersionAndDataTypePair,
                        versionAndDataTypeLimitInt
                );
            }
        }
        valueObjectMap.put("rule",ruleMap);
        if (aggregationDimMapList==null) {
            aggregationDimMapList = Collections.emptyList();
        }
        valueObjectMap.put("aggregationDim",aggregationDimMapList);
        return valueObjectMap;
    }

    /**
     * Returns the numbers of the direct children of the cell's member in the given dimension that
     * have data with all other dimensions fixed. It returns an empty list when the member is
     * unknown, has no children or the query finds nothing.
     */
    public static List<String> getChildExistDataMemberNumberList(IModelCacheHelper modelCacheHelper,
            Dataset dataset,
            Dimension dimension,
            Map<String,String> dimAndMemberMap){
        // The member is looked up under the dataset's business model, so members outside that view
        // are not found.
        Member member = modelCacheHelper.getMemberByAnyView(dataset.getBusModelId(), dimension.getNumber(), dimAndMemberMap.get(dimension.getNumber()));
        if (member==null) {
            return Collections.emptyList();
        }
        List<Member> childrenMemberList = member.getChildren();
        // Account children are limited to those whose dataset id equals this dataset's.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            childrenMemberList = childrenMemberList.stream()
                    .filter(item->dataset.getId().equals(item.getDatasetId()))
                    .collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(childrenMemberList)) {
            return Collections.emptyList();
        }
        Set<String> childMemberNumberStringSet = childrenMemberList.stream().map(Member::getNumber).collect(Collectors.toSet());
        Map<String, Set<String>> inputMap = Maps.newHashMapWithExpectedSize(dimAndMemberMap.size());
        dimAndMemberMap.forEach((k,v)->{
            inputMap.put(k,Sets.newHashSet(v));
        });
        // Only the traced dimension is widened to the child set, so each result row differs from
        // the cell in that dimension alone.
        inputMap.put(dimension.getNumber(),childMemberNumberStringSet);
        Map<String, Object> params = new HashMap<>(2);
        params.put("modelNumber", modelCacheHelper.getModelobj().getNumber());
        params.put("datasetNumber", dataset.getNumber());
        params.put("data",inputMap);
        List<Object[]> dataObjectArrayList = new ShrekServiceImpl().queryData(params);
        if (CollectionUtils.isEmpty(dataObjectArrayList)
                ||dataObjectArrayList.size()<=1) {
            return Collections.emptyList();
        }
        // The traced dimension's column is found in the header row.
        int currentDimIndexInt = -1;
        Object[] dimObjectArray = dataObjectArrayList.get(0);
        for (int i = 0; i < dimObjectArray.length; i++) {
            if (dimension.getNumber().equals(dimObjectArray[i])) {
                currentDimIndexInt = i;
                break;
            }
        }
        int dataObjectArrayListSizeInt = dataObjectArrayList.size();
        List<String> memberNumberStringList = new ArrayList<>(dataObjectArrayListSizeInt - 1);
        for (int i = 1; i < dataObjectArrayListSizeInt; i++) {
            // One is added because data rows carry the value in column 0 and members start at
            // column 1.
            memberNumberStringList.add((String)dataObjectArrayList.get(i)[currentDimIndexInt+1]);
        }
        return memberNumberStringList;
    }

    /**
     * Turns each data row into a (value, dimension-to-member map) pair and passes it to the
     * consumer; header entry j-1 names the member in row column j.
     */
    public static void consumerDataObject(List<Object[]> dataObjectArrayList, Consumer<Pair<Object,Map<String,String>>> consumer){
        if (CollectionUtils.isEmpty(dataObjectArrayList)
                ||dataObjectArrayList.size()<=1) {
            return;
        }
        List<String> dimNumberStringList = Arrays.stream(dataObjectArrayList.get(0))
                .map(item->(String)item)
                .collect(Collectors.toList());
        final int dataObjectArrayListSizeInt = dataObjectArrayList.size();
        for (int i = 1; i < dataObjectArrayListSizeInt; i++) {
            Object[] objectArray = dataObjectArrayList.get(i);
            Map<String,String> dimAndMemberMap = Maps.newHashMapWithExpectedSize(dimNumberStringList.size());
            for (int j = 1; j < objectArray.length; j++) {
                dimAndMemberMap.put(dimNumberStringList.get(j-1),(String)objectArray[j]);
            }
            consumer.accept(Pair.of(objectArray[0],dimAndMemberMap));
        }
    }

    /**
     * 获取有数据版本和数据类型值域
     * @param modelCacheHelper 模型缓存
     * @return key:左边版本编号 / 右边数据类型编号
     */
    public static Pair<Set<String>,Set<String>> getReportVersionAndDataTypePair(IModelCacheHelper modelCacheHelper){
        // Reads version and data-type ids from eb_reportprocess rows of the current model and
        // turns them into member numbers.
        QFilter qFilter = new QFilter("model","=",modelCacheHelper.getModelobj().getId());
        Set<Long> versionIdLongSet = new HashSet<>(16);
        Set<Long> datatypeIdLongSet = new HashSet<>(16);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getReportVersionAndDataTypePair","eb_reportprocess", "version,datatype", qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                versionIdLongSet.add(row.getLong("version"));
                datatypeIdLongSet.add(row.getLong("datatype"));
            }
        }
        Set<String> versionStringSet = new HashSet<>(versionIdLongSet.size());
        for (Long versionIdLong : versionIdLongSet) {
            // Ids the cache cannot resolve are dropped, so either set may be empty;
            // getVersionMapList then returns no versions.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), null, versionIdLong);
            if (member!=null) {
                versionStringSet.add(member.getNumber());
            }
        }
        Set<String> dataTypeStringSet = new HashSet<>(datatypeIdLongSet.size());
        for (Long datatypeIdLong : datatypeIdLongSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), null, datatypeIdLong);
            if (member!=null) {
                dataTypeStringSet.add(member.getNumber());
            }
        }
        return Pair.of(versionStringSet,dataTypeStringSet);
    }

    /**
     * Generalises the version and data-type lookup: each name in dimStringSet is selected as an
     * eb_reportprocess field and also used as the dimension number when resolving the ids it
     * holds. Dimensions with no resolved member are absent from the result.
     */
    public static Map<String,Set<String>> getAssignDimAndMemberSetMap(IModelCacheHelper modelCacheHelper,Set<String> dimStringSet){
        QFilter qFilter = new QFilter("model","=",modelCacheHelper.getModelobj().getId());
        Map<String,Set<Long>> reportDimAndMemberIdMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getReportVersionAndDataTypePair","eb_reportprocess", String.join(",",dimStringSet), qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                for (String dimString : dimStringSet) {
                    reportDimAndMemberIdMap.computeIfAbsent(dimString,item->new HashSet<>(16)).add(row.getLong(dimString));
                }
            }
        }
        Map<String,Set<String>> dimAndMemberNumberMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : reportDimAndMemberIdMap.entrySet()) {
            String dimString = entry.getKey();
            Set<Long> memberIdLongSet = entry.getValue();
            for (Long memberIdLong : memberIdLongSet) {
                Member member = modelCacheHelper.getMemberByAnyView(dimString, memberIdLong);
                if (member!=null) {
                    dimAndMemberNumberMap.computeIfAbsent(dimString,item->new HashSet<>(16)).add(member.getNumber());
                }
            }
        }
        return  dimAndMemberNumberMap;
    }

    /**
     * Lists the cell's values in other reported version and data-type combinations with their
     * names and numbers. It returns an empty list if the member and dimension lists are empty or
     * differ in length, or if either reported set is empty.
     */
    public static List<Map<String,String>> getVersionMapList(List<String> currentMemberNumberStringList,
            List<String> dimensionNumberStringList,
            Pair<Set<String>,Set<String>> reportVersionAndDataTypePair,
            Map<String,Pair<String,List<String>>> signMap,
            IModelCacheHelper modelCacheHelper,
            int versionAndDataTypeLimitInt){
        if (CollectionUtils.isEmpty(currentMemberNumberStringList)||CollectionUtils.isEmpty(dimensionNumberStringList)||currentMemberNumberStringList.size()!= dimensionNumberStringList.size()) {
            return Collections.emptyList();
        }
        if (reportVersionAndDataTypePair==null||CollectionUtils.isEmpty(reportVersionAndDataTypePair.getLeft())||CollectionUtils.isEmpty(reportVersionAndDataTypePair.getRight())) {
            return Collections.emptyList();
        }
        List<EpmTriple<String,String,String>> otherEpmTripleList = getEpmTripleList(currentMemberNumberStringList,dimensionNumberStringList,reportVersionAndDataTypePair,signMap,versionAndDataTypeLimitInt);
        if (CollectionUtils.isEmpty(otherEpmTripleList)) {
            return Collections.emptyList();
        }
        List<Map<String,String>> versionMapList = new ArrayList<>(otherEpmTripleList.size());
        for (EpmTriple<String, String, String> epmTriple : otherEpmTripleList) {
            // The middle and right elements of the triple are member numbers, so the lookup here
            // is by number; triples whose version or data type is unknown are skipped.
            Member versionMember = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), null, epmTriple.getMiddle());
            if (versionMember==null) {
                continue;
            }
            Member datatypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(), null, epmTriple.getRight());
            if (datatypeMember==null) {
                continue;
            }
            // The map is added before it is filled; the list holds the same object, so the later
            // puts still show up.
            Map<String,String> map = Maps.newHashMapWithExpectedSize(5);
            versionMapList.add(map);
            map.put("value",epmTriple.getLeft());
            map.put("versionName",versionMember.getName());
            map.put("versionNumber",versionMember.getNumber());
            map.put("dataTypeName",datatypeMember.getName());
            map.put("dataTypeNumber",datatypeMember.getNumber());
        }
        return versionMapList;
    }

    /**
     * 获取其他报表版本和数据类型对应的值
     * @param currentMemberNumberStringList 当前组成部分
     * @param dimensionNumberStringList 维度排序
     * @param reportVersionAndDataTypePair 版本和数据类型值域
     * @param signMap 维度标识集合
     * @return 返回其他版本和数据类型的值组成部分
     */
    public static List<EpmTriple<String,String,String>> getEpmTripleList(List<String> currentMemberNumberStringList,
            List<String> dimensionNumberStringList,
            Pair<Set<String>,Set<String>> reportVersionAndDataTypePair,
            Map<String,Pair<String,List<String>>> signMap,
            int versionAndDataTypeLimitInt){
        // Tries every reported version with every reported data type, except the cell's own pair,
        // and looks up its value in signMap. E.g. 3 versions and 2 data types give 5 candidates,
        // and only those with a row are kept. Set iteration order decides which entries are kept
        // when the limit cuts the list short.
        List<EpmTriple<String,String,String>> otherEpmTripleList = new LinkedList<>();
        List<String> tempMemberNumberStringList = new ArrayList<>(currentMemberNumberStringList);
        // Both Version and DataType must be in the header; otherwise indexOf gives -1 and the get
        // calls below throw IndexOutOfBoundsException.
        int versionIndexInt = dimensionNumberStringList.indexOf(SysDimensionEnum.Version.getNumber());
        int datatypeIndexInt = dimensionNumberStringList.indexOf(SysDimensionEnum.DataType.getNumber());
        String currentVersionNumberString = currentMemberNumberStringList.get(versionIndexInt);
        String currentDataTypeNumberString = currentMemberNumberStringList.get(datatypeIndexInt);
        for (String versionNumberString : reportVersionAndDataTypePair.getLeft()) {
            for (String datatypeNumberString : reportVersionAndDataTypePair.getRight()) {
                // The copy is changed in place for each pair, so the key built below always mixes
                // the cell's other members with the candidate version and data type.
                tempMemberNumberStringList.set(versionIndexInt,versionNumberString);
                tempMemberNumberStringList.set(datatypeIndexInt,datatypeNumberString);
                if (versionNumberString.equals(currentVersionNumberString)&&datatypeNumberString.equals(currentDataTypeNumberString)) {
                    continue;
                }
                Pair<String,List<String>> valuePair = signMap.get(String.join("#", tempMemberNumberStringList));
                if (valuePair!=null) {
                    otherEpmTripleList.add(EpmTriple.of(valuePair.getLeft(),versionNumberString,datatypeNumberString));
                    // The limit is checked after adding, so a limit of 0 or less still returns the
                    // first match found.
                    if (otherEpmTripleList.size()>=versionAndDataTypeLimitInt) {
                        return otherEpmTripleList;
                    }
                }
            }
        }
        return otherEpmTripleList;
    }

    /**
     * Describes a rule cell: ruleStr is the rule's formula with the left member removed and each
     * right member replaced by a reference, and children holds one traced map per right member
     * with a matching rid. With no right members ruleStr is "" and children is empty.
     */
    public static Map<String,Object>  buildRuleMap(ReportShowBizRuleBo reportShowBizRuleBo,
            IModelCacheHelper modelCacheHelper,
            int currentTraceLevelInt,
            int traceLevelInt,
            Set<String> traceDimStringSet,
            Pair<Set<String>,Set<String>> reportVersionAndDataTypePair,
            int versionAndDataTypeLimitInt){
        Map<String,Object> ruleMap = Maps.newHashMapWithExpectedSize(2);
        String formulaString = "";
        List<ReportShowBizRuleMemberBo> rightReportShowBizRuleMemberBoList = reportShowBizRuleBo.getRightMembers();
        List<Map<String,Object>> childrenMapList = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(rightReportShowBizRuleMemberBoList)) {
            childrenMapList = new ArrayList<>(rightReportShowBizRuleMemberBoList.size());
            // String.replace removes every occurrence of the left member token from the formula.
            formulaString = reportShowBizRuleBo.getFormulaString()
                    .replace(
                            "MBR:["+reportShowBizRuleBo.getLeftMember().getMemberKey()+"]",
                            ""
                            );
            int ruleIndexInt = 0;
            for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : rightReportShowBizRuleMemberBoList) {
                // 规则引用 ridNumber
                String ridString = reportShowBizRuleBo.getNumber()+"#"+(++ruleIndexInt);
                 formulaString = formulaString.replace("MBR:["+reportShowBizRuleMemberBo.getMemberKey()+"]","${"+ridString+"}");
                // Each right member carries its own dataset id, so its value is read from that
                // dataset, which may differ from the rule cell's.
                Dataset dataset = modelCacheHelper.getDataSet(reportShowBizRuleMemberBo.getDataSetId());
                Map<String, Object> valueObjectMap = valueObjectMap(
                                modelCacheHelper,
                                dataset,
                                reportShowBizRuleMemberBo.getDimNumberToMemberNumber(),
                                currentTraceLevelInt + 1,
                                traceLevelInt,
                                traceDimStringSet,reportVersionAndDataTypePair,versionAndDataTypeLimitInt
                        );
                // 无数据时返回的空集合不可修改
                if (MapUtils.isEmpty(valueObjectMap)) {
                    valueObjectMap = new HashMap<>(2);
                }
                // Every child gets its rid, even when it has no data, so each formula placeholder
                // matches one child entry.
                valueObjectMap.put("rid",ridString);
                childrenMapList.add(valueObjectMap);
            }
        }
        ruleMap.put("ruleStr",formulaString);
        ruleMap.put("children",childrenMapList);
        return ruleMap;
    }

}
