/*
 * Backs a chat-based reporting assistant with services that each turn a loose parameter map into a
 * typed request, check its required fields, and answer with a response object, throwing localized
 * KDBizException on bad input. Model and template listings are narrowed by the caller's model and
 * template permissions, and template listings can also be narrowed to datasets that hold every
 * requested dimension. Member matching is forwarded as JSON to an external agent endpoint.
 * dataTrace and dataNodeTrace both end in getDataTraceRs, which queries and traces each
 * dimension-member combination, merges the results into the session cache object, replaces result
 * keys with session node ids and writes the session back. dataNodeTrace reads that same session to
 * rebuild a request from a stored node's path.
 */
package kd.epm.eb.ai.service.impl;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.epm.eb.ai.helper.BgmChatbiHelper;
import kd.epm.eb.ai.helper.BgmChatbiSessionHelper;
import kd.epm.eb.ai.helper.EpmToolHelper;
import kd.epm.eb.ai.pojo.BgmChatbiContext;
import kd.epm.eb.ai.pojo.BgmChatbiSessionCachePojo;
import kd.epm.eb.ai.pojo.DimAndMember;
import kd.epm.eb.ai.pojo.TemplateStructureCachePojo;
import kd.epm.eb.ai.service.BgmChatbiService;
import kd.epm.eb.ai.service.DataQueryV3ServiceImpl;
import kd.epm.eb.ai.utils.ChatbiUtils;
import kd.epm.eb.ai.utils.EpmActionUtils;
import kd.epm.eb.ai.vo.data.trace.rq.DataTraceItemRq;
import kd.epm.eb.ai.vo.data.trace.rq.DataTraceRq;
import kd.epm.eb.ai.vo.data.trace.rs.CellMatch;
import kd.epm.eb.ai.vo.data.trace.rs.DataTraceRs;
import kd.epm.eb.ai.vo.data.tracebyid.DataTraceByIdRq;
import kd.epm.eb.ai.vo.dataqueryortrace.rq.DataQueryOrTraceRq;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.BaseRsOrChildItemPojo;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.Path;
import kd.epm.eb.ai.vo.matchmember.rq.MemberMatchRq;
import kd.epm.eb.ai.vo.matchmember.rs.MemberMatchRs;
import kd.epm.eb.ai.vo.model.query.rq.ModelRq;
import kd.epm.eb.ai.vo.model.query.rs.ModelItem;
import kd.epm.eb.ai.vo.model.query.rs.ModelRs;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.MembersItem;
import kd.epm.eb.ai.vo.template.query.rq.TemplateQueryRq;
import kd.epm.eb.ai.vo.template.query.rs.TemplateQueryRs;
import kd.epm.eb.ai.vo.template.structure.rq.TemplateStructureRq;
import kd.epm.eb.ai.vo.template.structure.rs.TemplateStructureRs;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateUserPermHelper;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless: every helper is static and the only fields are constants, so all per-call state lives
 * in the request objects and the session cache object.
 */
public class BgmChatbiServiceImpl implements BgmChatbiService {

    private static final Log log = LogFactory.getLog(BgmChatbiServiceImpl.class);
    /**
     * Tag used for conditional debug logging and passed to ThrowableUtils when a template
     * structure load fails.
     */
    private static final String BGM_CHATBI_SERVICE_IMPL = "BGM_CHATBI_SERVICE_IMPL";
    /**
     * Both permission lookups, in modelQuery and getTemplateQueryRs, use this one application
     * type, so "authorized model" means the same thing in both.
     */
    private static final ApplicationTypeEnum APPLICATION_TYPE_ENUM = ApplicationTypeEnum.BGRP;
    /**
     * Query type that makes dataNodeTrace return the stored node as it is, without running a new
     * trace.
     */
    private static final String GET_NODE_INFO = "GET_NODE_INFO";

    @Override
    public String globalIdCreate(Map<String, Object> params) {
        return String.valueOf(GlobalIdUtil.genGlobalLongId());
    }

    @Override
    public ModelRs modelQuery(Map<String, Object> params) {
        // Stays null when params is empty, in which case a null user id is handed to
        // ChatbiUtils.getUserIdLong.
        ModelRq modelRq = null;
        if (MapUtils.isNotEmpty(params)) {
            modelRq = JsonUtils.convertValue(params, ModelRq.class);
        }

        Long userIdLong = ChatbiUtils.getUserIdLong(modelRq == null ? null : modelRq.getUserId());
        //根据用户查询有权限的BGRP模型
        Set<Long> authorizedModelIdLongSet = MemberPermHelper.getLimitedModelListByUser(APPLICATION_TYPE_ENUM, userIdLong);
        // No authorized model means an empty response, and no query is run with an empty "in"
        // list.
        if (authorizedModelIdLongSet == null || authorizedModelIdLongSet.isEmpty()) {
            return new ModelRs();
        }

        QFilter qFilter = new QFilter("id", "in", authorizedModelIdLongSet);

        // Rows come back ordered by shownumber, and the list built below keeps that order.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "epm_model",
                "id,name,shownumber,description",
                qFilter.toArray(),
                "shownumber"
        );

        List<ModelItem> modelItemList = dynamicObjectCollection.stream()
                .map(item -> {
                    ModelItem epmMcpModel = new ModelItem();
                    // The numeric id is returned as a string.
                    epmMcpModel.setModelId(item.getString("id"));
                    epmMcpModel.setModelName(item.getString("name"));
                    epmMcpModel.setModelNumber(item.getString("shownumber"));
                    epmMcpModel.setModelDescription(item.getString("description"));
                    return epmMcpModel;
                })
                .collect(Collectors.toList());

        return new ModelRs().setModelItemList(modelItemList);
    }

    @Override
    public MemberMatchRs memberMatch(Map<String, Object> params) {
        // An empty map gets the same message as a blank model number, because the model number is
        // the first required field.
        if (MapUtils.isEmpty(params)) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
        }
        MemberMatchRq memberMatchRq = JsonUtils.convertValue(params, MemberMatchRq.class);
        if (StringUtils.isBlank(memberMatchRq.getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(memberMatchRq.getUserQuestion())) {
            throw new KDBizException(ResManager.loadKDString("待匹配的文本不能为空。", "BgmChatbiServiceImpl_15", "epm-eb-ai"));
        }

        String modelNumberString = memberMatchRq.getModelNumber();
        // The model is resolved by its shownumber. Unlike templateQuery, an unknown number is only
        // logged here and an empty response is returned instead of throwing.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[]{new QFilter("shownumber", "=", modelNumberString)});
        if (modelObj == null) {
            log.error("BGM_CHATBI_SERVICE_IMPL memberMatch: 体系编码不存在: " + modelNumberString);
            return new MemberMatchRs();
        }
        long modelId = modelObj.getLong("id");

        // The tenant account id from the current request context goes into the body so the agent
        // can scope its match.
        String accountId = RequestContext.get().getAccountId();

        Map<String, Object> requestBody = new HashMap<>(4);
        requestBody.put("modelId", modelId);
        requestBody.put("question", memberMatchRq.getUserQuestion());
        requestBody.put("accountId", accountId);

        // The agent base URL comes from system parameters, and the fixed matching path is appended
        // with no separator check, so the stored URL must not end with a slash.
        String agentBaseUrl = ParamQueryServiceHelper.getString(0L, ParamEnum.agent_url);
        String apiUrl = agentBaseUrl + "/api/dimension/matchDimensionMembers";

        // Any failure, including a response that cannot be parsed into MemberMatchRs, is logged
        // with its stack trace and rethrown as a KDBizException carrying only the message.
        try {
            String responseStr = HttpClientUtils.postAppJson(apiUrl, Collections.emptyMap(), requestBody);
            log.info("BGM_CHATBI_SERVICE_IMPL memberMatch response: " + responseStr);
            return JsonUtils.readValue(responseStr, MemberMatchRs.class);
        } catch (Exception e) {
            log.error("BGM_CHATBI_SERVICE_IMPL memberMatch error: " + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public TemplateQueryRs templateQuery(Map<String, Object> params) {
        //根据登录用户的userId获取可用的模板数据
        List<Long> userTemplateIdList = BgmChatbiHelper.getUserTemplateIdList();
        if (CollectionUtils.isNotEmpty(userTemplateIdList)) {
            QFilter qFilter = new QFilter("id", "in", userTemplateIdList);
            return BgmChatbiHelper.queryTemplate(qFilter);
        }

        if (MapUtils.isEmpty(params)) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
        }
        TemplateQueryRq templateQueryRq = JsonUtils.convertValue(params, TemplateQueryRq.class);
        String modelNumberString = templateQueryRq.getModelNumber();
        if (StringUtils.isBlank(modelNumberString)) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
        }
        QFilter modelFilter = new QFilter("shownumber", "=", modelNumberString);
        DynamicObject modelDynamicObject = QueryServiceHelper.queryOne("epm_model", "id", modelFilter.toArray());
        if (modelDynamicObject == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到编码为'%1'的体系。", "BgmChatbiServiceImpl_2", "epm-eb-ai", modelNumberString));
        }
        long modelIdLong = modelDynamicObject.getLong("id");

        Long userIdLong = ChatbiUtils.getUserIdLong(templateQueryRq.getUserId());

        // An empty set means "no dataset restriction" to getTemplateQueryRs, which is also what
        // results when the dataset filter switch is on.
        Set<Long> datasetIdSet = Collections.emptySet();
        if (!BgmChatbiHelper.disableDatasetFilterBoolean()) {
            datasetIdSet = getMatchedDatasetIdSet(templateQueryRq.getDimAndMemberList(), modelIdLong);
        }

        return getTemplateQueryRs(userIdLong, modelIdLong, modelNumberString, datasetIdSet);
    }

    /**
     * Finds the datasets of the model that contain every dimension named in the request. Example:
     * for requested Entity and Period, a dataset with Account, Entity and Period is kept and one
     * with only Entity is dropped. An empty result means no restriction, and having no match
     * throws.
     */
    private static Set<Long> getMatchedDatasetIdSet(List<DimAndMember> dimAndMemberList, long modelIdLong) {
        if (CollectionUtils.isEmpty(dimAndMemberList)) {
            return Collections.emptySet();
        }
        // 非空维度成员 map
        Map<String, List<DimAndMember>> dimAndMemberMap = dimAndMemberList.stream()
                .filter(item -> item != null && StringUtils.isNotBlank(item.getDimNumber()) && StringUtils.isNotBlank(item.getMemberNumber()))
                .collect(Collectors.groupingBy(DimAndMember::getDimNumber));
        // Entries with a null item, a blank dimension or a blank member are dropped, so a list of
        // only such entries behaves like no list.
        if (MapUtils.isEmpty(dimAndMemberMap)) {
            return Collections.emptySet();
        }

        // Only the set of dimension numbers matters from here on. Members of non-account
        // dimensions are never checked, and repeated dimensions are not rejected.
        Set<String> requiredDimNumberSet = dimAndMemberMap.keySet();
        // 有科目成员时，使用科目成员对应数据集的所有维度
        List<DimAndMember> accountDimAndMemberList = dimAndMemberMap.get(SysDimensionEnum.Account.getNumber());
        // An account member fixes the dataset directly. Distinct members are counted through a
        // set, so Account A1 given twice passes, while A1 and A2 together throw.
        if (CollectionUtils.isNotEmpty(accountDimAndMemberList)) {
            Set<String> accountMemberNumberStringSet = accountDimAndMemberList.stream().map(item -> item.getMemberNumber()).collect(Collectors.toSet());
            if (accountMemberNumberStringSet.size() > 1) {
                throw new KDBizException(ResManager.loadResFormat("%1 包含不止一个维度成员。", "BgmChatbiServiceImpl_16", "epm-eb-ai",
                        SysDimensionEnum.Account.getNumber()));
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            Dataset dataSet = EpmActionUtils.getDataSet(modelCacheHelper, accountMemberNumberStringSet.iterator().next());
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSet.getId());
            // The dataset of the account member must still contain every other requested
            // dimension, or the call fails with the list of requested dimensions.
            if (!dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()).containsAll(requiredDimNumberSet)) {
                throwNotMatchDatasetException(requiredDimNumberSet, modelCacheHelper);
            }
            return Collections.singleton(dataSet.getId());
        }

        // Without an account member, every dataset of the model is scanned. Each row pairs a
        // dataset id with one of its dimension numbers, and the loop below folds the rows into one
        // dimension set per dataset.
        QFilter datasetFilter = new QFilter("model", "=", modelIdLong);
        DynamicObjectCollection datasetDimCollection = QueryServiceHelper.query("eb_dataset",
                "id,entryentity.datasetdim.number as dimnum", datasetFilter.toArray());
        if (datasetDimCollection == null || datasetDimCollection.isEmpty()) {
            return Collections.emptySet();
        }

        Map<Long, Set<String>> datasetDimMap = new HashMap<>(16);
        for (DynamicObject datasetDimObj : datasetDimCollection) {
            Long datasetId = datasetDimObj.getLong("id");
            String dimNum = datasetDimObj.getString("dimnum");

            datasetDimMap.computeIfAbsent(datasetId, k -> new HashSet<>(16)).add(dimNum);
        }

        Set<Long> datasetIdLongSet = datasetDimMap.entrySet().stream()
                .filter(item -> item.getValue().containsAll(requiredDimNumberSet))
                .map(item -> item.getKey()).collect(Collectors.toSet());
        // throwNotMatchDatasetException always throws, so the return below is reached only with at
        // least one matching dataset.
        if (CollectionUtils.isEmpty(datasetIdLongSet)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            throwNotMatchDatasetException(requiredDimNumberSet, modelCacheHelper);
        }
        return datasetIdLongSet;
    }

    /**
     * Always throws. An unknown dimension number raises a "dimension does not exist" error at the
     * first such number; otherwise the message lists each dimension as 'Name'(Number), separated
     * by commas.
     */
    private static void throwNotMatchDatasetException(Set<String> requiredDimNumberSet, IModelCacheHelper modelCacheHelper) {
        String dimNameString = requiredDimNumberSet.stream()
                .map(item -> {
                    Dimension dimension = modelCacheHelper.getDimension(item);
                    if (dimension == null) {
                        throw new KDBizException(ResManager.loadResFormat("编码为 %1 的维度不存在。", "BgmChatbiServiceImpl_8", "epm-eb-ai", item));
                    }
                    return "'" + dimension.getName() + "'(" + dimension.getNumber() + ")";
                })
                .collect(Collectors.joining(","));
        throw new KDBizException(ResManager.loadResFormat("当前体系下没有数据集包含所有指定维度：%1。", "BgmChatbiServiceImpl_13", "epm-eb-ai",
                dimNameString));
    }

    /**
     * Users whose authorized models include this model see all of its templates. Everyone else is
     * limited to templates they hold permissions on, and having none throws. In both branches the
     * dataset filter is ANDed in only when the set is non-empty.
     */
    private static TemplateQueryRs getTemplateQueryRs(Long userIdLong, long modelIdLong, String modelNumberString, Set<Long> datasetIdSet) {
        Set<Long> authorizedModelIdLongSet = MemberPermHelper.getLimitedModelListByUser(APPLICATION_TYPE_ENUM, userIdLong);
        // A null permission set counts as not authorized rather than failing.
        boolean modelManagerBoolean = authorizedModelIdLongSet != null && authorizedModelIdLongSet.contains(modelIdLong);
        if (modelManagerBoolean) {
            QFilter templateFilter = new QFilter("model", "=", modelIdLong);
            if (CollectionUtils.isNotEmpty(datasetIdSet)) {
                templateFilter.and(new QFilter("dataset", "in", datasetIdSet));
            }
            return BgmChatbiHelper.queryTemplate(templateFilter);
        }

        Set<Long> hasPermTemplateIdSet = TemplateUserPermHelper.getHasPermTemplateIdSet(modelIdLong);
        if (CollectionUtils.isEmpty(hasPermTemplateIdSet)) {
            throw new KDBizException(ResManager.loadResFormat("无编码为'%1'的体系下任何模板权限。",
                    "BgmChatbiServiceImpl_3", "epm-eb-ai", modelNumberString));
        }
        QFilter templateFilter = new QFilter("id", "in", hasPermTemplateIdSet);
        if (CollectionUtils.isNotEmpty(datasetIdSet)) {
            templateFilter.and(new QFilter("dataset", "in", datasetIdSet));
        }
        return BgmChatbiHelper.queryTemplate(templateFilter);
    }

    @Override
    public TemplateStructureRs templateStructureQuery(Map<String, Object> params) {
        if (MapUtils.isEmpty(params)) {
            throw new KDBizException(ResManager.loadResFormat("模板ID不能为空。",
                    "BgmChatbiServiceImpl_4", "epm-eb-ai"));
        }
        TemplateStructureRq templateStructureRq = JsonUtils.convertValue(params, TemplateStructureRq.class);
        if (StringUtils.isBlank(templateStructureRq.getTemplateId())) {
            throw new KDBizException(ResManager.loadResFormat("模板ID不能为空。",
                    "BgmChatbiServiceImpl_4", "epm-eb-ai"));
        }

        // The pair carries either the cached structure on the left or the load failure on the
        // right. The failure is handed to ThrowableUtils before the left side is used.
        Pair<TemplateStructureCachePojo, Throwable> pair = EpmToolHelper.getTemplateStructureCachePojoPair(templateStructureRq.getTemplateId());
        ThrowableUtils.throwException(BGM_CHATBI_SERVICE_IMPL, pair.getRight());

        TemplateStructureCachePojo templateStructureCachePojo = pair.getLeft();

        List<DimsItem> pageDimsItemList = templateStructureCachePojo.getPageDimsItemList();
        List<DimsItem> hideDimsItemList = templateStructureCachePojo.getHideDimsItemList();
        List<DimsItem> rowcolDimsItemList = templateStructureCachePojo.getRowcolDimsItemList();
        // Page, hidden and row/column dimensions are merged into one list in that argument order.
        List<DimsItem> dimsItemList = ChatbiUtils.merge(pageDimsItemList, hideDimsItemList, rowcolDimsItemList);

        // Requested dimension-member pairs are resolved into member items against the template's
        // own model, whose id is read from the cached report structure.
        Map<String, List<MembersItem>> dimAndMemberMap = BgmChatbiHelper.getDimAndMemberMap(templateStructureRq.getDimAndMemberList(),
                ObjUtils.getLong(templateStructureCachePojo.getReportStructureRs().getModelId()));
        if (MapUtils.isNotEmpty(dimAndMemberMap)) {
            // Only dimensions named in the request get their members replaced; the others keep the
            // members from the cached structure.
            for (DimsItem dimsItem : dimsItemList) {
                List<MembersItem> membersItemList = dimAndMemberMap.get(dimsItem.getDimNumber());
                if (CollectionUtils.isNotEmpty(membersItemList)) {
                    dimsItem.setMembers(membersItemList);
                }
            }
        }

        TemplateStructureRs templateStructureRs = new TemplateStructureRs();
        templateStructureRs.setDims(dimsItemList);
        templateStructureRs.setTemplateId(templateStructureRq.getTemplateId());
        templateStructureRs.setTemplateNumber(pair.getLeft().getReportStructureRs().getTemplateNumber());
        templateStructureRs.setTemplateName(pair.getLeft().getReportStructureRs().getTemplateName());
        return templateStructureRs;
    }

    @Override
    public DataTraceRs dataTrace(Map<String, Object> params) {
        if (MapUtils.isEmpty(params)) {
            throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                    "BgmChatbiServiceImpl_10", "epm-eb-ai"));
        }
        DataTraceRq dataTraceRq = JsonUtils.convertValue(params, DataTraceRq.class);
        if (StringUtils.isBlank(dataTraceRq.getSessionId())) {
            throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                    "BgmChatbiServiceImpl_10", "epm-eb-ai"));
        }

        return getDataTraceRs(dataTraceRq, null);
    }

    /**
     * Traces each item of the request separately and keeps one CellMatch per item, in request
     * order. With one item any failure is thrown. With several items a failure is recorded on that
     * item's CellMatch and the loop goes on. A null session argument means the session is loaded
     * by its id.
     */
    private static DataTraceRs getDataTraceRs(DataTraceRq dataTraceRq, BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo) {
        List<DataTraceItemRq> dataTraceItemRqList = dataTraceRq.getItems();
        if (CollectionUtils.isEmpty(dataTraceItemRqList)) {
            throw new KDBizException(ResManager.loadResFormat("维度成员组合集合不能为空。",
                    "BgmChatbiServiceImpl_5", "epm-eb-ai"));
        }

        List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = new ArrayList<>(dataTraceItemRqList.size());
        List<CellMatch> cellMatchList = new ArrayList<>(dataTraceItemRqList.size());
        // The model cache is resolved once from the request's model number and shared by all
        // items.
        IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(dataTraceRq.getModelNumber());
        for (DataTraceItemRq dataTraceItemRq : dataTraceItemRqList) {
            // The CellMatch is added before the try, so every item has an entry at its own index
            // whether it succeeds, has no data or fails.
            CellMatch cellMatch = new CellMatch();
            cellMatchList.add(cellMatch);
            try {
                // Trace level and maximum cell size fall back to helper defaults when null, which
                // is how dataNodeTrace's optional values get filled.
                Integer traceLevel = dataTraceItemRq.getTraceLevel();
                if (traceLevel == null) {
                    traceLevel = BgmChatbiHelper.getDefaultTraceLevelInteger();
                }
                Integer maxCellSize = dataTraceItemRq.getMaxCellSize();
                if (maxCellSize == null) {
                    maxCellSize = BgmChatbiHelper.getMaxCellSizeInteger();
                }

                if (CollectionUtils.isEmpty(dataTraceItemRq.getDimAndMemberList())) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员组合不能为空。",
                            "BgmChatbiServiceImpl_6", "epm-eb-ai"));
                }
                // Rejects a dimension given more than once and drops blank entries; the result is
                // reduced to dimension number to member number.
                Map<String, DimAndMember> mergeDimAndMemberMap = mergeDimAndMemberMap(dataTraceItemRq.getDimAndMemberList());
                Map<String, String> dimAndMemberMap = mergeDimAndMemberMap.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, item -> item.getValue().getMemberNumber()));

                Dataset dataSet = EpmActionUtils.getDataSet(
                        modelCacheHelper, dimAndMemberMap.get(SysDimensionEnum.Account.getNumber() // 科目编码或null
                ));
                // The dimensions of the dataset picked by the account member decide which members
                // must be supplied.
                Set<String> datasetDimNumberSet = modelCacheHelper.getDimensionList(dataSet.getId()).stream()
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                EpmLogUtils.logWhenEnable(BGM_CHATBI_SERVICE_IMPL, "datasetDimNumberSet", () -> JsonUtils.getJsonString(datasetDimNumberSet));
                // Only the dataset's dimensions are sent, so extra request dimensions are dropped,
                // and every dataset dimension needs a member. Example: with dataset dimensions
                // Account, Entity and Period, a request with Account, Entity and Currency drops
                // Currency and fails naming Period.
                Map<String, String> rqDimAndMemberMap = new HashMap<>(datasetDimNumberSet.size());
                List<String> absentDimNumberList = new ArrayList<>(16);
                for (String dimNumber : datasetDimNumberSet) {
                    String memberNumberString = dimAndMemberMap.get(dimNumber);
                    if (StringUtils.isNotBlank(memberNumberString)) {
                        rqDimAndMemberMap.put(dimNumber, memberNumberString);
                        continue;
                    }
                    absentDimNumberList.add(dimNumber);
                }
                if (CollectionUtils.isNotEmpty(absentDimNumberList)) {
                    String absentDimNameString = absentDimNumberList.stream()
                            .map(item -> {
                                Dimension dimension = modelCacheHelper.getDimension(item);
                                if (dimension == null) {
                                    throw new KDBizException(ResManager.loadResFormat("编码为 %1 的维度不存在。", "BgmChatbiServiceImpl_8", "epm-eb-ai", item));
                                }
                                return "'" + dimension.getName() + "'";
                            })
                            .collect(Collectors.joining(","));
                    throw new KDBizException(ResManager.loadResFormat("维度 %1 不能为空。",
                            "BgmChatbiServiceImpl_7", "epm-eb-ai", absentDimNameString));
                }

                // Each item becomes its own request holding a single data map.
                DataQueryOrTraceRq rq = new DataQueryOrTraceRq()
                        .setModelNumber(dataTraceRq.getModelNumber())
                        .setTraceLevel(traceLevel)
                        .setMaxCellSize(maxCellSize)
                        .setTraceDim(dataTraceItemRq.getTraceDim())
                        .setData(Lists.newArrayList(rqDimAndMemberMap));

                List<DataQueryOrTraceRsItem> itemDataQueryOrTraceRsItemList = DataQueryV3ServiceImpl.getInstance()
                        .doQueryAndTraceByWithMaxCellSizeInteger(rq);
                // An empty result is stored as a "no data" message on the cell and is never
                // thrown, even when there is only one item.
                if (CollectionUtils.isEmpty(itemDataQueryOrTraceRsItemList)) {
                    cellMatch.setException(ResManager.loadResFormat("该维度组合无数据。", "BgmChatbiServiceImpl_9", "epm-eb-ai"));
                    continue;
                }

                // Only the first result item is kept; its path key is stored for now and swapped
                // for a session id after the loop.
                dataQueryOrTraceRsItemList.add(itemDataQueryOrTraceRsItemList.get(0));
                cellMatch.setKey(ChatbiUtils.getKeyString(itemDataQueryOrTraceRsItemList.get(0).getPath()));
            } catch (Throwable throwable) {
                // All Throwables are caught. With a single item, runtime exceptions are rethrown
                // unchanged and anything else, Errors included, is wrapped in a KDBizException
                // with its message.
                if (dataTraceItemRqList.size() == 1) { // 仅 1 个单元格时，抛出异常
                    if (throwable instanceof RuntimeException) {
                        throw throwable;
                    } else {
                        throw new KDBizException(ThrowableUtils.getMessageString(throwable));
                    }
                }
                cellMatch.setException(ThrowableUtils.getMessageString(throwable));
            }
        }
        EpmLogUtils.logWhenEnable(BGM_CHATBI_SERVICE_IMPL, "dataQueryOrTraceRsItemList", () -> JsonUtils.getJsonString(dataQueryOrTraceRsItemList));
        // Validates all successful results together after the loop, so it also runs when every
        // item failed and the list is empty.
        ChatbiUtils.validateDataQueryOrTraceRsItemList(dataQueryOrTraceRsItemList);

        // dataNodeTrace passes the session it already loaded, so that call reads and writes one
        // and the same object instead of loading it twice.
        if (bgmChatbiSessionCachePojo == null) {
            bgmChatbiSessionCachePojo = BgmChatbiSessionHelper.getSession(dataTraceRq.getSessionId());
        }
        // The results are merged into the session object, and the returned context supplies the
        // full cell relation list for the response.
        BgmChatbiContext bgmChatbiContext = ChatbiUtils.addToFull(
                bgmChatbiSessionCachePojo, dataQueryOrTraceRsItemList, dataTraceRq
        );

        DataTraceRs dataTraceRs = new DataTraceRs();
        dataTraceRs.setFullCellRelationList(bgmChatbiContext.getFullCellRelationNodeList());

        if (CollectionUtils.isNotEmpty(cellMatchList)) {
            // This runs after addToFull has received the session object whose keyIdMap is read
            // here. Each key is swapped for its session id and then cleared, so callers see only
            // ids; failed or empty cells have no key and are skipped.
            for (CellMatch cellMatch : cellMatchList) {
                if (StringUtils.isNotBlank(cellMatch.getKey())) {
                    cellMatch.setId(ChatbiUtils.getIdString(cellMatch.getKey(), bgmChatbiSessionCachePojo.getKeyIdMap()));
                    cellMatch.setKey(null);
                }
            }
        }
        dataTraceRs.setCellMatchList(cellMatchList);

        // Writes the changed session object back under the same id. dataNodeTrace later resolves
        // node ids through this session's keyIdMap and node map.
        BgmChatbiSessionHelper.updateSession(dataTraceRq.getSessionId(), bgmChatbiSessionCachePojo); // 更新 session

        return dataTraceRs;
    }

    @Override
    public DataTraceRs dataNodeTrace(Map<String, Object> params) {
        if (MapUtils.isEmpty(params)) {
            throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                    "BgmChatbiServiceImpl_10", "epm-eb-ai"));
        }

        DataTraceByIdRq dataTraceByIdRq = JsonUtils.convertValue(params, DataTraceByIdRq.class);
        if (StringUtils.isBlank(dataTraceByIdRq.getSessionId())) {
            throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                    "BgmChatbiServiceImpl_10", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(dataTraceByIdRq.getId())) {
            throw new KDBizException(ResManager.loadResFormat("节点ID不能为空。",
                    "BgmChatbiServiceImpl_11", "epm-eb-ai"));
        }

        BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo = BgmChatbiSessionHelper.getSession(dataTraceByIdRq.getSessionId());
        // A null result covers both an empty keyIdMap and an id missing from it.
        BaseRsOrChildItemPojo baseRsOrChildItemPojo = getBaseRsOrChildItemPojo(bgmChatbiSessionCachePojo, dataTraceByIdRq.getId());
        if (baseRsOrChildItemPojo == null) {
            throw new KDBizException(ResManager.loadResFormat("会话中不存在该节点：%1。",
                    "BgmChatbiServiceImpl_12", "epm-eb-ai", dataTraceByIdRq.getId()));
        }
        Path path = baseRsOrChildItemPojo.getPath();
        // The node's path must carry a non-empty dimension-to-member map, because that map is what
        // the new trace is built from.
        if (path == null || path.getData() == null || MapUtils.isEmpty(path.getData())) {
            throw new KDBizException(ResManager.loadResFormat("节点路径或路径数据为空： %1。",
                    "BgmChatbiServiceImpl_14", "epm-eb-ai", dataTraceByIdRq.getId()));
        }

        if (GET_NODE_INFO.equals(dataTraceByIdRq.getQueryType())) {
            DataTraceRs dataTraceRs = new DataTraceRs();
            // Children are hidden and fields filtered by show type before the single node is
            // returned; no query runs and the session is not updated.
            ChatbiUtils.hideChildren(baseRsOrChildItemPojo);
            dataTraceRs.setFullCellRelationList(Lists.newArrayList(baseRsOrChildItemPojo));
            ChatbiUtils.hideFields(dataTraceRs.getFullCellRelationList(), Collections.emptyMap(), dataTraceByIdRq.getShowType());
            return dataTraceRs;
        }

        DataTraceRq dataTraceRq = new DataTraceRq();
        dataTraceRq.setSessionId(dataTraceByIdRq.getSessionId());
        // The model number comes from the stored path, not from the request.
        dataTraceRq.setModelNumber(path.getModelNumber());

        Map<String, DimAndMember> dimAndMemberMap = new HashMap<>(16);
        if (MapUtils.isNotEmpty(path.getData())) {
            dimAndMemberMap = path.getData().entrySet().stream()
                    .map(entry -> new DimAndMember()
                            .setDimNumber(entry.getKey())
                            .setMemberNumber(entry.getValue()))
                    .collect(Collectors.toMap(DimAndMember::getDimNumber, item -> item, (v1, v2) -> v1));
        }

        // Request pairs override the path. Example: path {Account: A1, Period: P1} plus request
        // Period P2 gives {Account: A1, Period: P2}. Dimensions not in the path are added.
        Map<String, DimAndMember> mergeDimAndMemberMap = mergeDimAndMemberMap(dataTraceByIdRq.getDimAndMemberList());
        for (DimAndMember dimAndMember : mergeDimAndMemberMap.values()) {
            dimAndMemberMap.put(dimAndMember.getDimNumber(), dimAndMember);
        }

        DataTraceItemRq dataTraceItemRq = new DataTraceItemRq();
        // These may be null; getDataTraceRs then applies the helper defaults.
        dataTraceItemRq.setTraceLevel(dataTraceByIdRq.getTraceLevel());
        dataTraceItemRq.setMaxCellSize(dataTraceByIdRq.getMaxCellSize());
        dataTraceItemRq.setDimAndMemberList(new ArrayList<>(dimAndMemberMap.values()));
        // A single item means any failure in getDataTraceRs is thrown rather than recorded on a
        // CellMatch.
        dataTraceRq.setItems(Collections.singletonList(dataTraceItemRq));
        dataTraceRq.setShowType(dataTraceByIdRq.getShowType());

        return getDataTraceRs(dataTraceRq, bgmChatbiSessionCachePojo);
    }

    /**
     * Returns one entry per dimension. Entries with a null item, a blank dimension or a blank
     * member are dropped. Any dimension left with two or more entries throws, even when the
     * members are equal: Entity E1 given twice fails, unlike the account set check in
     * getMatchedDatasetIdSet.
     */
    private static Map<String, DimAndMember> mergeDimAndMemberMap(List<DimAndMember> dimAndMemberList) {
        if (CollectionUtils.isEmpty(dimAndMemberList)) {
            return Collections.emptyMap();
        }
        // 过滤掉 null 和空字符串
        Map<String, List<DimAndMember>> dimGroupMap = dimAndMemberList.stream()
                .filter(item -> item != null && StringUtils.isNotBlank(item.getDimNumber()) && StringUtils.isNotBlank(item.getMemberNumber()))
                .collect(Collectors.groupingBy(DimAndMember::getDimNumber));
        if (MapUtils.isEmpty(dimGroupMap)) {
            return Collections.emptyMap();
        }
        String duplicateDimString = dimGroupMap.entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(duplicateDimString)) {
            throw new KDBizException(ResManager.loadResFormat("%1 包含不止一个维度成员。", "BgmChatbiServiceImpl_16", "epm-eb-ai", duplicateDimString));
        }

        // Every group has exactly one element here, so taking the first loses nothing.
        return dimGroupMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, item -> item.getValue().get(0)));
    }

    private static BaseRsOrChildItemPojo getBaseRsOrChildItemPojo(BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo, String idString) {
        // The cast needs the session's key map to be a HashBiMap, because the reverse lookup from
        // id to key below uses inverse().
        HashBiMap<String, String> keyIdMap = (HashBiMap<String, String>) bgmChatbiSessionCachePojo.getKeyIdMap();
        if (MapUtils.isEmpty(keyIdMap)) {
            return null;
        }
        String keyString = keyIdMap.inverse().get(idString);
        if (StringUtils.isBlank(keyString)) {
            return null;
        }
        // The key found for the id selects the stored result node; an unknown key gives null,
        // which the caller reports as a missing node.
        return bgmChatbiSessionCachePojo.getBaseRsOrChildItemPojoMap().get(keyString);
    }
}
