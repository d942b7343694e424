/*
 * Serves a chat-style budget assistant with map-in, map-out calls. The calls cover listing models,
 * matching question text to dimension members through an external agent endpoint, listing
 * templates and their dimension structure, tracing data for dimension-member combinations,
 * re-tracing a node from a cached session, and paged member selection. Each public method turns
 * its parameter map into a request object with JsonUtils and rejects bad input with
 * KDBizException. It runs its body inside EbV3ApiHelper.getFinalResultMap, together with an error
 * code and localized failure text. dataTrace and dataNodeTrace share getDataTraceRs, which reads
 * and writes the session cache by session id, so node ids returned by one trace can be sent back
 * to dataNodeTrace.
 */
package kd.epm.eb.ai.service.impl;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.epm.eb.ai.enums.ShowTypeEnum;
import kd.epm.eb.ai.helper.BgmChatbiHelper;
import kd.epm.eb.ai.helper.BgmChatbiSessionHelper;
import kd.epm.eb.ai.helper.EbV3ApiHelper;
import kd.epm.eb.ai.helper.EpmToolHelper;
import kd.epm.eb.ai.pojo.BgmChatbiContext;
import kd.epm.eb.ai.pojo.BgmChatbiSessionCachePojo;
import kd.epm.eb.ai.pojo.DimAndMember;
import kd.epm.eb.ai.pojo.TemplateStructureCachePojo;
import kd.epm.eb.ai.service.DataQueryV3ServiceImpl;
import kd.epm.eb.ai.service.EbCharbiRestfulService;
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
import kd.epm.eb.ai.vo.dimension.members.rq.DimAndMemberF7Rq;
import kd.epm.eb.ai.vo.kwc.rs.ColumnItem;
import kd.epm.eb.ai.vo.kwc.rs.Data;
import kd.epm.eb.ai.vo.kwc.rs.F7BaseDataRs;
import kd.epm.eb.ai.vo.kwc.rs.RowItem;
import kd.epm.eb.ai.vo.kwc.rs.TreeNodeItem;
import kd.epm.eb.ai.vo.kwc.rs.ViewItem;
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
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.helper.olapdatalog.OlapDataLogHelper;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.permission.MainRecordSqlBuilder;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance fields and every helper is static. Per-call state lives only in locals, in the
 * model cache and in the chat session cache.
 */
public class EbCharbiRestfulServiceImpl implements EbCharbiRestfulService {

    private static final Log log = LogFactory.getLog(EbCharbiRestfulServiceImpl.class);
    /**
     * Tag for every EpmLogUtils.logWhenEnable call and for ThrowableUtils.throwException. Request
     * and response JSON is handed over as a supplier rather than as a built string.
     */
    private static final String EB_CHARBI_RESTFUL_SERVICE_IMPL = "EB_CHARBI_RESTFUL_SERVICE_IMPL";
    /**
     * Application type used for the model permission lookup in modelQuery and
     * getHasPermModelIdLongSet. The extra lookup in getNotAdminButWithPermRecordModelIdLongSet
     * filters on the BGMD and BG report types instead.
     */
    private static final ApplicationTypeEnum APPLICATION_TYPE_ENUM = ApplicationTypeEnum.BGRP;

    /**
     * 获取节点详细信息
     */
    private static final String GET_NODE_INFO = "GET_NODE_INFO";

    /**
     * 全局ID生成
     *
     * @param params 入参
     * @return 全局ID
     */
    @Override
    public Map<String, Object> globalIdCreate(Map<String, Object> params) {
        // The parameters are only logged. The new long id goes back as its decimal string inside
        // the data result map.
        return EbV3ApiHelper.getFinalResultMap(() -> {
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "globalIdCreate_RQ", () -> JsonUtils.getJsonString(params));
            Map<String, Object> resultMap = EbV3ApiHelper.getDataResultMap(String.valueOf(GlobalIdUtil.genGlobalLongId()));
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "globalIdCreate_RS", () -> JsonUtils.getJsonString(resultMap));
            return resultMap;
        }, "GLOBAL_ID_CREATE_ERROR", ResManager.loadKDString("'生成全局ID'失败。", "EbCharbiRestfulServiceImpl_20", "epm-eb-ai"));
    }

    /**
     * 模型查询
     *
     * @param params 入参
     * @return 模型信息
     */
    @Override
    public Map<String, Object> modelQuery(Map<String, Object> params) {
        return EbV3ApiHelper.getFinalResultMap(() -> {
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "modelQuery_RQ", () -> JsonUtils.getJsonString(params));
            ModelRq modelRq = null;
            if (MapUtils.isNotEmpty(params)) {
                modelRq = JsonUtils.convertValue(params, ModelRq.class);
            }

            // When the map is empty, or has no userId, null is passed on and
            // ChatbiUtils.getUserIdLong decides which user that means.
            Long userIdLong = ChatbiUtils.getUserIdLong(modelRq == null ? null : modelRq.getUserId());

            Set<Long> authorizedModelIdLongSet = MemberPermHelper.getLimitedModelListByUser(APPLICATION_TYPE_ENUM, userIdLong);
            // A user with no permitted model gets a null result from the lambda, not an empty
            // ModelRs.
            if (authorizedModelIdLongSet == null || authorizedModelIdLongSet.isEmpty()) {
                return null;
            }

            // Only permitted ids are read, sorted by shownumber, so the returned list follows
            // display number order.
            QFilter qFilter = new QFilter("id", "in", authorizedModelIdLongSet);

            // 查询数据
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("epm_model", "id,name,shownumber,description", qFilter.toArray(), "shownumber");
            // 数据处理
            List<ModelItem> modelItemList = dynamicObjectCollection.stream()
                    .map(item -> {
                        // Each row becomes one ModelItem. The id is read as a string, so it
                        // reaches the caller as text.
                        ModelItem epmMcpModel = new ModelItem();
                        epmMcpModel.setModelId(item.getString("id")); // 体系ID
                        epmMcpModel.setModelName(item.getString("name")); // 体系名称
                        epmMcpModel.setModelNumber(item.getString("shownumber")); // 体系编码
                        epmMcpModel.setModelDescription(item.getString("description")); // 体系描述
                        return epmMcpModel;
                    })
                    .collect(Collectors.toList());

            Map<String, Object> resultMap = EbV3ApiHelper.getResultMap(new ModelRs()
                    .setModelItemList(modelItemList));
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "modelQuery_RS", () -> JsonUtils.getJsonString(resultMap));
            return resultMap;
        }, "MODEL_QUERY_ERROR", ResManager.loadKDString("'查询体系'失败。", "EbCharbiRestfulServiceImpl_14", "epm-eb-ai"));
    }

    /**
     * 成员匹配
     * @param params 入参
     * @return 成员匹配结果
     */
    @Override
    public Map<String, Object> memberMatch(Map<String, Object> params) {
        return EbV3ApiHelper.getFinalResultMap(() -> {
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "memberMatch_RQ", () -> JsonUtils.getJsonString(params));
            // An empty map is reported as a missing model number because that is the first
            // required field. A question-text check follows once the map is converted.
            if (MapUtils.isEmpty(params)) {
                throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
            }

            // 转换
            MemberMatchRq memberMatchRq = JsonUtils.convertValue(params, MemberMatchRq.class);

            // 参数校验
            if (StringUtils.isBlank(memberMatchRq.getModelNumber())) {
                throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
            }
            if (StringUtils.isBlank(memberMatchRq.getUserQuestion())) {
                throw new KDBizException(ResManager.loadKDString("待匹配的文本不能为空。", "BgmChatbiServiceImpl_15", "epm-eb-ai"));
            }

            // 1. 第一步：根据传入的体系编码查询体系ID
            String modelNumberString = memberMatchRq.getModelNumber();

            // An unknown model number is only logged and yields a null result. templateQuery
            // throws in the same case.
            DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumberString)});
            if (modelObj == null) {
                log.error("EB_CHARBI_RESTFUL_SERVICE_IMPL memberMatch: 体系编码不存在: " + modelNumberString);
                return null;
            }
            long modelId = modelObj.getLong("id");

            // 2. 第二步：获取当前登录用户的accountId
            String accountId = RequestContext.get().getAccountId();

            // 3. 构造请求参数
            Map<String, Object> requestBody = new HashMap<>(4);
            // The agent body carries the resolved numeric model id, the raw question and the
            // account id of the current request context.
            requestBody.put("modelId", modelId);
            requestBody.put("question", memberMatchRq.getUserQuestion());
            requestBody.put("accountId", accountId);

            // 4. 获取 agent_url 并发送请求
            String agentBaseUrl = ParamQueryServiceHelper.getString(0L, ParamEnum.agent_url);
            // The endpoint is the agent_url parameter, read with owner id 0, plus a fixed path.
            // The parameter value is used exactly as stored.
            String apiUrl = agentBaseUrl + "/api/dimension/matchDimensionMembers";

            try {
                // Posts the body as JSON with no extra headers and maps the reply onto
                // MemberMatchRs. Any failure here is logged with its stack, then rethrown as
                // KDBizException carrying only the message. Examples are a transport error or a
                // reply that does not parse.
                String responseStr = HttpClientUtils.postAppJson(apiUrl, Collections.emptyMap(), requestBody);
                log.info("EB_CHARBI_RESTFUL_SERVICE_IMPL memberMatch response: " + responseStr);
                MemberMatchRs memberMatchRs = JsonUtils.readValue(responseStr, MemberMatchRs.class);
                Map<String, Object> resultMap = EbV3ApiHelper.getResultMap(memberMatchRs);
                EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "memberMatch_RS", () -> JsonUtils.getJsonString(resultMap));
                return resultMap;
            } catch (Exception e) {
                log.error("EB_CHARBI_RESTFUL_SERVICE_IMPL memberMatch error: " + e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }, "MEMBER_MATCH_ERROR", ResManager.loadKDString("'成员匹配'失败。", "EbCharbiRestfulServiceImpl_15", "epm-eb-ai"));
    }

    /**
     * 模板查询
     *
     * @param params 入参
     * @return 模板信息
     */
    @Override
    public Map<String, Object> templateQuery(Map<String, Object> params) {
        return EbV3ApiHelper.getFinalResultMap(() -> {
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "templateQuery_RQ", () -> JsonUtils.getJsonString(params));
            // A non-empty template list from BgmChatbiHelper takes precedence. Those templates are
            // returned without reading params, model number, dataset matching or model permission.
            List<Long> userTemplateIdList = BgmChatbiHelper.getUserTemplateIdList();
            if (CollectionUtils.isNotEmpty(userTemplateIdList)) {
                QFilter qFilter = new QFilter("id", "in", userTemplateIdList);
                return EbV3ApiHelper.getResultMap(BgmChatbiHelper.queryTemplate(qFilter));
            }

            // This check and the ones after it only run when the user template list was empty.
            if (MapUtils.isEmpty(params)) {
                throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
            }

            // 转换
            TemplateQueryRq templateQueryRq = JsonUtils.convertValue(params, TemplateQueryRq.class);

            // 参数校验，体系编码非空
            String modelNumberString = templateQueryRq.getModelNumber();
            if (StringUtils.isBlank(modelNumberString)) {
                throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "BgmChatbiServiceImpl_1", "epm-eb-ai"));
            }

            // 根据体系编码查询体系ID，并校验存在性
            QFilter modelFilter = new QFilter("shownumber", "=", modelNumberString);
            // Unlike memberMatch, an unknown model number throws here with the number in the
            // message.
            DynamicObject modelDynamicObject = QueryServiceHelper.queryOne("epm_model",
                    "id", modelFilter.toArray());
            if (modelDynamicObject == null) {
                throw new KDBizException(ResManager.loadResFormat("未找到编码为'%1'的体系。",
                        "BgmChatbiServiceImpl_2", "epm-eb-ai", modelNumberString));
            }
            long modelIdLong = modelDynamicObject.getLong("id");

            // 用户ID
            Long userIdLong = ChatbiUtils.getUserIdLong(templateQueryRq.getUserId());


            // An empty set means no dataset restriction in getTemplateQueryRs. This happens when
            // filtering is disabled or no usable dimension-member pair was given.
            Set<Long> datasetIdSet = Collections.emptySet();
            if (!BgmChatbiHelper.disableDatasetFilterBoolean()) {
                datasetIdSet = getMatchedDatasetIdSet(templateQueryRq.getDimAndMemberList(), modelIdLong);
            }

            // getTemplateQueryRs may return null when the user lacks access to the model. That
            // null is what getResultMap receives.
            Map<String, Object> resultMap = EbV3ApiHelper.getResultMap(getTemplateQueryRs(userIdLong, modelIdLong, datasetIdSet));
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "templateQuery_RS", () -> JsonUtils.getJsonString(resultMap));
            return resultMap;
        }, "TEMPLATE_QUERY_ERROR", ResManager.loadKDString("'查询模板'失败。", "EbCharbiRestfulServiceImpl_16", "epm-eb-ai"));
    }

    /**
     * Finds the datasets of the model that hold every dimension named in the request. When an
     * Account member is given, the dataset comes from that member and must cover all named
     * dimensions. Otherwise every dataset of the model is scanned. An empty set comes back only
     * when no usable pair was given or the model has no dataset. A failed match throws instead.
     */
    private static Set<Long> getMatchedDatasetIdSet(List<DimAndMember> dimAndMemberList, long modelIdLong) {

        if (CollectionUtils.isEmpty(dimAndMemberList)) {
            return Collections.emptySet();
        }

        // Entries that are null or have a blank dimension or member number are dropped before
        // grouping. For example, [{Entity,E1},{Period,""}] makes only Entity a required dimension.
        Map<String, List<DimAndMember>> dimAndMemberMap = dimAndMemberList.stream()
                .filter(item -> item != null
                        && StringUtils.isNotBlank(item.getDimNumber())
                        && StringUtils.isNotBlank(item.getMemberNumber()))
                .collect(Collectors.groupingBy(DimAndMember::getDimNumber));

        if (MapUtils.isEmpty(dimAndMemberMap)) {
            return Collections.emptySet();
        }

        // 参数维度校验
        Set<String> requiredDimNumberSet = dimAndMemberMap.keySet();

        // Distinct Account member numbers are counted. Two entries with the same account number
        // pass, while A1 and A2 throw naming the Account dimension.
        List<DimAndMember> accountDimAndMemberList = dimAndMemberMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isNotEmpty(accountDimAndMemberList)) {
            Set<String> accountMemberNumberStringSet = accountDimAndMemberList.stream()
                    .map(DimAndMember::getMemberNumber)
                    .collect(Collectors.toSet());
            if (accountMemberNumberStringSet.size() > 1) {
                throw new KDBizException(ResManager.loadResFormat("%1 包含不止一个维度成员。",
                        "BgmChatbiServiceImpl_16", "epm-eb-ai", SysDimensionEnum.Account.getNumber()));
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            // The single Account member picks the dataset. That dataset's dimension numbers must
            // contain every required number, else the shared error is thrown. The result is a
            // one-element set.
            kd.epm.eb.common.cache.impl.Dataset dataSet =
                    EpmActionUtils.getDataSet(modelCacheHelper, accountMemberNumberStringSet.iterator().next());
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSet.getId());
            if (!dimensionList.stream()
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toSet())
                    .containsAll(requiredDimNumberSet)) {
                throwNotMatchDatasetException(requiredDimNumberSet, modelCacheHelper);
            }

            return Collections.singleton(dataSet.getId());
        }

        // Without an Account member, every dataset of the model is a candidate. Each query row
        // pairs a dataset id with one of its dimension numbers.
        QFilter datasetFilter = new QFilter("model", "=", modelIdLong);
        DynamicObjectCollection datasetDimCollection =
                QueryServiceHelper.query("eb_dataset",
                        "id,entryentity.datasetdim.number as dimnum", datasetFilter.toArray());
        if (datasetDimCollection == null || datasetDimCollection.isEmpty()) {
            return Collections.emptySet();
        }

        // 将 datasetDimCollection 转换成 Map<Long, Set<String>> 格式
        Map<Long, Set<String>> datasetDimMap = new HashMap<>(16);

        // Regroups the flat rows per dataset. Rows (10,Entity), (10,Period) and (11,Entity) give
        // {10:{Entity,Period}, 11:{Entity}}.
        for (DynamicObject datasetDimObj : datasetDimCollection) {
            Long datasetId = datasetDimObj.getLong("id");
            String dimNum = datasetDimObj.getString("dimnum");

            datasetDimMap.computeIfAbsent(datasetId, k -> new HashSet<>(16))
                    .add(dimNum);
        }

        // Keeps datasets that cover all required dimensions. With required {Entity,Period}, the
        // map above yields {10}.
        Set<Long> datasetIdLongSet = datasetDimMap.entrySet().stream()
                .filter(item -> item.getValue().containsAll(requiredDimNumberSet))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        // throwNotMatchDatasetException always throws, so the final return is reached only with a
        // non-empty set.
        if (CollectionUtils.isEmpty(datasetIdLongSet)) {
            // 根据维度编码查询维度名称
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

            throwNotMatchDatasetException(requiredDimNumberSet, modelCacheHelper);
        }

        return datasetIdLongSet;
    }

    /**
     * Builds a list such as 'Entity name'(Entity),'Period name'(Period) and always ends in a
     * KDBizException. An unknown dimension number aborts earlier with a "dimension does not exist"
     * error.
     */
    private static void throwNotMatchDatasetException(Set<String> requiredDimNumberSet, IModelCacheHelper modelCacheHelper) {
        String dimNameString = requiredDimNumberSet.stream()
                .map(item -> {
                    Dimension dimension = modelCacheHelper.getDimension(item);
                    if (dimension == null) {
                        throw new KDBizException(ResManager.loadResFormat("编码为 %1 的维度不存在。",
                                "BgmChatbiServiceImpl_8", "epm-eb-ai", item));
                    }
                    return "'" + dimension.getName() + "'" + "(" + dimension.getNumber() + ")";
                })
                .collect(Collectors.joining(","));

        throw new KDBizException(ResManager.loadResFormat("当前体系下没有数据集包含所有指定维度：%1。",
                "BgmChatbiServiceImpl_13", "epm-eb-ai", dimNameString));
    }

    /**
     * Returns null when the model is missing from the union of admin and permission-record models,
     * so no template of a forbidden model is listed.
     */
    private static TemplateQueryRs getTemplateQueryRs(Long userIdLong, long modelIdLong, Set<Long> datasetIdSet) {
        Set<Long> authorizedModelIdLongSet = getHasPermModelIdLongSet(userIdLong);
        if (!authorizedModelIdLongSet.contains(modelIdLong)) {
            return null;
        }

        QFilter templateFilter = new QFilter("model", "=", modelIdLong);

        // The dataset condition is added only for a non-empty set, so an empty set lists every
        // template of the model.
        if (CollectionUtils.isNotEmpty(datasetIdSet)) {
            templateFilter.and(new QFilter("dataset", "in", datasetIdSet));
        }

        return BgmChatbiHelper.queryTemplate(templateFilter);
    }

    /**
     * 模板结构查询
     *
     * @param params 入参
     * @return 模板结构信息
     */
    @Override
    public Map<String, Object> templateStructureQuery(Map<String, Object> params) {
        return EbV3ApiHelper.getFinalResultMap(() -> {
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "templateStructureQuery_RQ", () -> JsonUtils.getJsonString(params));
            // An empty map is reported as a missing template id, the only required field.
            if (MapUtils.isEmpty(params)) {
                throw new KDBizException(ResManager.loadResFormat("模板ID不能为空。",
                        "BgmChatbiServiceImpl_4", "epm-eb-ai"));
            }

            // 转换
            TemplateStructureRq templateStructureRq = JsonUtils.convertValue(params, TemplateStructureRq.class);

            // 参数校验，模板ID非空
            if (StringUtils.isBlank(templateStructureRq.getTemplateId())) {
                throw new KDBizException(ResManager.loadResFormat("模板ID不能为空。",
                        "BgmChatbiServiceImpl_4", "epm-eb-ai"));
            }

            //维度和页签的查询：
            Pair<TemplateStructureCachePojo, Throwable> pair = EpmToolHelper.getTemplateStructureCachePojoPair(templateStructureRq.getTemplateId());
            // The cache helper returns either a structure or a throwable. A present throwable is
            // rethrown here, so the left side is read only after a successful lookup.
            ThrowableUtils.throwException(EB_CHARBI_RESTFUL_SERVICE_IMPL, pair.getRight());

            TemplateStructureCachePojo templateStructureCachePojo = pair.getLeft();
            List<DimsItem> pageDimsItemList = templateStructureCachePojo.getPageDimsItemList();
            List<DimsItem> hideDimsItemList = templateStructureCachePojo.getHideDimsItemList();
            List<DimsItem> rowcolDimsItemList = templateStructureCachePojo.getRowcolDimsItemList();
            // Page, hidden and row/column dimensions are combined in that order into the list that
            // is returned.
            List<DimsItem> dimsItemList = ChatbiUtils.merge(pageDimsItemList, hideDimsItemList, rowcolDimsItemList);

            // Request pairs are resolved against the template's own model. Any template dimension
            // with a non-empty resolved list has its members replaced. Dimensions not named in the
            // request keep the template's members.
            Map<String, List<MembersItem>> dimAndMemberMap = BgmChatbiHelper.getDimAndMemberMap(templateStructureRq.getDimAndMemberList(),
                    ObjUtils.getLong(templateStructureCachePojo.getReportStructureRs().getModelId()));
            if (MapUtils.isNotEmpty(dimAndMemberMap)) {
                for (DimsItem dimsItem : dimsItemList) {
                    List<MembersItem> membersItemList = dimAndMemberMap.get(dimsItem.getDimNumber());
                    if (CollectionUtils.isNotEmpty(membersItemList)) {
                        dimsItem.setMembers(membersItemList);
                    }
                }
            }

            // 维度成员过多时只保留前若干个
            Integer dimMembersMaxSizeInt = Convert.toInt(ParamServiceHelper.queryParam("DIM_MEMBERS_MAX_SIZE", "30"), 30);
            // The cap comes from parameter DIM_MEMBERS_MAX_SIZE, with 30 as the default and when
            // the value does not convert. It runs after the override above, so requested members
            // are capped too. For example, 45 members with cap 30 keep the first 30 and get the
            // truncation note, followed by any old description after a newline.
            for (DimsItem dimsItem : dimsItemList) {
                List<MembersItem> membersItemList = dimsItem.getMembers();
                if (CollectionUtils.isNotEmpty(membersItemList) && membersItemList.size() > dimMembersMaxSizeInt) {
                    dimsItem.setMembers(membersItemList.subList(0, dimMembersMaxSizeInt));
                    String description = ResManager.loadResFormat("维度成员太多，只显示前 %1 个。", "EbCharbiRestfulServiceImpl_23",
                            "epm-eb-ai", dimMembersMaxSizeInt);
                    if (StringUtils.isNotBlank(dimsItem.getDescription())) {
                        description = description + "\n" + dimsItem.getDescription();
                    }
                    dimsItem.setDescription(description);
                }
            }

            TemplateStructureRs templateStructureRs = new TemplateStructureRs();
            templateStructureRs.setDims(dimsItemList);
            templateStructureRs.setTemplateId(templateStructureRq.getTemplateId());
            // Template number and name come from the same cached structure as the dimensions,
            // while the id echoes the request.
            templateStructureRs.setTemplateNumber(pair.getLeft().getReportStructureRs().getTemplateNumber());
            templateStructureRs.setTemplateName(pair.getLeft().getReportStructureRs().getTemplateName());
            Map<String, Object> resultMap = EbV3ApiHelper.getResultMap(templateStructureRs);
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "templateStructureQuery_RS", () -> JsonUtils.getJsonString(resultMap));
            return resultMap;
        }, "TEMPLATE_STRUCTURE_QUERY_ERROR", ResManager.loadKDString("'查询模板结构'失败。", "EbCharbiRestfulServiceImpl_17", "epm-eb-ai"));
    }

    /**
     * 数据追踪
     *
     * @param params 入参
     * @return 数据追踪结果
     */
    @Override
    public Map<String, Object> dataTrace(Map<String, Object> params) {
        return EbV3ApiHelper.getFinalResultMap(() -> {
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "dataTrace_RQ", () -> JsonUtils.getJsonString(params));
            // An empty map is reported as a missing session id, the first required field.
            if (MapUtils.isEmpty(params)) {
                throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                        "BgmChatbiServiceImpl_10", "epm-eb-ai"));
            }

            // 转换
            DataTraceRq dataTraceRq = JsonUtils.convertValue(params, DataTraceRq.class);

            // 参数校验，会话ID非空
            if (StringUtils.isBlank(dataTraceRq.getSessionId())) {
                throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                        "BgmChatbiServiceImpl_10", "epm-eb-ai"));
            }

            // Passing null makes getDataTraceRs load the session by id, unless showType asks for a
            // fresh one.
            Map<String, Object> resultMap = EbV3ApiHelper.getResultMap(getDataTraceRs(dataTraceRq, null));
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "dataTrace_RS", () -> JsonUtils.getJsonString(resultMap));
            return resultMap;
        }, "DATA_TRACE_ERROR", ResManager.loadKDString("'数据追踪'失败。", "EbCharbiRestfulServiceImpl_18", "epm-eb-ai"));
    }

    /**
     * 数据追踪结果生成
     *
     * @param dataTraceRq              数据追踪请求
     * @param bgmChatbiSessionCachePojo 会话缓存对象
     * @return 数据追踪结果
     */
    private static DataTraceRs getDataTraceRs(DataTraceRq dataTraceRq, BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo) {
        // 数据追踪项列表
        List<DataTraceItemRq> dataTraceItemRqList = dataTraceRq.getItems();
        // At least one item is required. Each item is traced on its own, and the lists below
        // collect results and per-item outcomes.
        if (CollectionUtils.isEmpty(dataTraceItemRqList)) {
            throw new KDBizException(ResManager.loadResFormat("维度成员组合集合不能为空。",
                    "BgmChatbiServiceImpl_5", "epm-eb-ai"));
        }

        // The result list holds only items that produced data. cellMatchList gets exactly one
        // entry per request item, in request order.
        List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = new ArrayList<>(dataTraceItemRqList.size());
        List<CellMatch> cellMatchList = new ArrayList<>(dataTraceItemRqList.size());

        // 体系缓存对象
        IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(dataTraceRq.getModelNumber());

        // The model cache is resolved once from the request's model number and shared by every
        // item.
        for (DataTraceItemRq dataTraceItemRq : dataTraceItemRqList) {
            // The CellMatch is added before the try, so failed or empty items still keep their
            // position in the response.
            CellMatch cellMatch = new CellMatch();
            cellMatchList.add(cellMatch);
            try {
                // Missing trace level and max cell size per item fall back to BgmChatbiHelper
                // defaults.
                Integer traceLevel = dataTraceItemRq.getTraceLevel();
                if (traceLevel == null) {
                    traceLevel = BgmChatbiHelper.getDefaultTraceLevelInteger();
                }

                Integer maxCellSize = dataTraceItemRq.getMaxCellSize();
                if (maxCellSize == null) {
                    maxCellSize = BgmChatbiHelper.getMaxCellSizeInteger();
                }

                // "维度成员组合" 转 "维度编码和成员编码组合"
                if (CollectionUtils.isEmpty(dataTraceItemRq.getDimAndMemberList())) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员组合不能为空。",
                            "BgmChatbiServiceImpl_6", "epm-eb-ai"));
                }

                // mergeDimAndMemberMap throws when a dimension is given twice, so each dimension
                // maps to exactly one member number.
                Map<String, DimAndMember> mergeDimAndMemberMap = mergeDimAndMemberMap(dataTraceItemRq.getDimAndMemberList());
                // 当前维度成员组合
                // 维度编码 + 成员编码
                Map<String, String> dimAndMemberMap = mergeDimAndMemberMap.entrySet()
                        .stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, item -> item.getValue().getMemberNumber()));

                // The dataset is chosen from the item's Account member, and that dataset's
                // dimension list decides which pairs are kept.
                kd.epm.eb.common.cache.impl.Dataset dataSet = EpmActionUtils.getDataSet(modelCacheHelper,
                        dimAndMemberMap.get(SysDimensionEnum.Account.getNumber()));

                // 数据集维度编码集合
                Set<String> datasetDimNumberSet = modelCacheHelper.getDimensionList(dataSet.getId())
                        .stream().map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "datasetDimNumberSet", () -> JsonUtils.getJsonString(datasetDimNumberSet));

                // 处理后的维度成员组合
                // 维度编码 + 成员编码
                Map<String, String> rqDimAndMemberMap = new HashMap<>(datasetDimNumberSet.size());
                List<String> absentDimNumberList = new ArrayList<>(16);
                // Only dataset dimensions are kept, and each one needs a member. Take dataset
                // {Account,Entity,Period} and request {Account:A1,Entity:E1,Currency:C1}. Currency
                // is dropped, and the missing Period throws with that dimension's name.
                for (String dimNumber : datasetDimNumberSet) {
                    String memberNumberString = dimAndMemberMap.get(dimNumber);
                    if (StringUtils.isNotBlank(memberNumberString)) {
                        rqDimAndMemberMap.put(dimNumber, memberNumberString);
                    } else {
                        absentDimNumberList.add(dimNumber);
                    }
                }
                if (CollectionUtils.isNotEmpty(absentDimNumberList)) {
                    String absentDimNameString = absentDimNumberList.stream()
                            .map(item -> {
                                Dimension dimension = modelCacheHelper.getDimension(item);
                                if (dimension == null) {
                                    throw new KDBizException(ResManager.loadResFormat("编码为 %1 的维度不存在。",
                                            "BgmChatbiServiceImpl_8", "epm-eb-ai", item));
                                }
                                return "'" + dimension.getName() + "'";
                            })
                            .collect(Collectors.joining(","));
                    throw new KDBizException(ResManager.loadResFormat("维度 %1 不能为空。",
                            "BgmChatbiServiceImpl_7", "epm-eb-ai", absentDimNameString));
                }

                // "维度成员组合" -> "维度编码和成员编码组合"
                DataQueryOrTraceRq rq = new DataQueryOrTraceRq().setModelNumber(dataTraceRq.getModelNumber())
                        .setTraceLevel(traceLevel)
                        .setMaxCellSize(maxCellSize)
                        .setTraceDim(dataTraceItemRq.getTraceDim())
                        .setData(Lists.newArrayList(rqDimAndMemberMap));

                // Read permission is checked on the exact combination before querying. A refusal
                // throws into the catch below like any other item failure.
                checkReadPermission(modelCacheHelper, dataSet.getId(), rqDimAndMemberMap);

                // 数据查找溯源
                List<DataQueryOrTraceRsItem> itemDataQueryOrTraceRsItemList = DataQueryV3ServiceImpl.getInstance().doQueryAndTraceByWithMaxCellSizeInteger(rq);
                // A query with no rows records a localized "no data" message on the CellMatch and
                // adds nothing to the results.
                if (CollectionUtils.isEmpty(itemDataQueryOrTraceRsItemList)) {
                    // 该维度组合无数据。
                    cellMatch.setException(ResManager.loadResFormat("该维度组合无数据。",
                            "BgmChatbiServiceImpl_9", "epm-eb-ai"));
                    continue;
                }

                // Only the first returned item is used. Its path gives the key that is later
                // swapped for a session node id.
                dataQueryOrTraceRsItemList.add(itemDataQueryOrTraceRsItemList.get(0));

                // 设置key
                cellMatch.setKey(ChatbiUtils.getKeyString(itemDataQueryOrTraceRsItemList.get(0).getPath()));

            } catch (Throwable throwable) {
                // 只有一项时直接抛出异常，多项时记录到对应的单元格匹配结果
                if (dataTraceItemRqList.size() == 1) {
                    // The catch takes any Throwable. With one item, runtime exceptions are
                    // rethrown unchanged and others are wrapped in KDBizException. With several
                    // items, the message is stored on that item's CellMatch and the loop goes on.
                    if (throwable instanceof RuntimeException) {
                        throw throwable;
                    }
                    throw new KDBizException(ThrowableUtils.getMessageString(throwable));
                }
                cellMatch.setException(ThrowableUtils.getMessageString(throwable));
            }
        }

        EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "dataQueryOrTraceRsItemList", () -> JsonUtils.getJsonString(dataQueryOrTraceRsItemList));

        // Validation runs over whatever succeeded, possibly an empty list, before the session is
        // touched.
        ChatbiUtils.validateDataQueryOrTraceRsItemList(dataQueryOrTraceRsItemList);

        // 会话缓存临时对象
        if (ShowTypeEnum.contains(dataTraceRq.getShowType(), ShowTypeEnum.S)) {
            // showType 为 S 时使用新会话
            bgmChatbiSessionCachePojo = BgmChatbiSessionHelper.getSession(null);
        } else if (bgmChatbiSessionCachePojo == null) {
            // Session choice: showType S always starts a fresh session that is never saved back.
            // Otherwise the session passed in by dataNodeTrace is used, or it is loaded by session
            // id.
            bgmChatbiSessionCachePojo = BgmChatbiSessionHelper.getSession(dataTraceRq.getSessionId());
        }
        // The session is updated with the new results, and the returned context feeds the output
        // below. The id mapping further down reads this session's keyIdMap after this call.
        BgmChatbiContext bgmChatbiContext = ChatbiUtils.addToFull(bgmChatbiSessionCachePojo, dataQueryOrTraceRsItemList, dataTraceRq);

        // 结构化数据结果
        DataTraceRs dataTraceRs = new DataTraceRs();
        // T returns a flat list holding the first element of each non-empty list, run through
        // ChatbiUtils.tiling. With U as well, only keys from the current call are kept. For
        // example, tiled keys {k1,k2,k3} and current {k2} give just k2's first element.
        if (ShowTypeEnum.contains(dataTraceRq.getShowType(), ShowTypeEnum.T)) {
            Map<String, List<BaseRsOrChildItemPojo>> tiledShowBaseRsOrChildItemPojoListMap = bgmChatbiContext.getTiledFullShowBaseRsOrChildItemPojoListMap();
            if (MapUtils.isNotEmpty(tiledShowBaseRsOrChildItemPojoListMap)) {
                if (ShowTypeEnum.contains(dataTraceRq.getShowType(), ShowTypeEnum.U)) {
                    Map<String, BaseRsOrChildItemPojo> currentBaseRsOrChildItemPojoMap = bgmChatbiContext.getCurrentBaseRsOrChildItemPojoMap();
                    // 只保留键在 currentBaseRsOrChildItemPojoMap 中的条目
                    tiledShowBaseRsOrChildItemPojoListMap = tiledShowBaseRsOrChildItemPojoListMap.entrySet()
                            .stream()
                            .filter(item -> currentBaseRsOrChildItemPojoMap.containsKey(item.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                }
                List<BaseRsOrChildItemPojo> tiledShowBaseRsOrChildItemPojoList = new ArrayList<>(tiledShowBaseRsOrChildItemPojoListMap.size());
                for (List<BaseRsOrChildItemPojo> baseRsOrChildItemPojoList : tiledShowBaseRsOrChildItemPojoListMap.values()) {
                    if (CollectionUtils.isEmpty(baseRsOrChildItemPojoList)) {
                        continue;
                    }
                    tiledShowBaseRsOrChildItemPojoList.add(baseRsOrChildItemPojoList.get(0));
                }
                ChatbiUtils.tiling(tiledShowBaseRsOrChildItemPojoList);
                dataTraceRs.setFullCellRelationList(tiledShowBaseRsOrChildItemPojoList);
            }
        } else {
            // Without T, the session's full relation node list is returned unchanged.
            dataTraceRs.setFullCellRelationList(bgmChatbiContext.getFullCellRelationNodeList());
        }

        // Successful items swap their internal key for a session id and the key is cleared. Failed
        // or empty items keep only their exception text and no id.
        if (CollectionUtils.isNotEmpty(cellMatchList)) {
            for (CellMatch cellMatch : cellMatchList) {
                if (StringUtils.isNotBlank(cellMatch.getKey())) {
                    cellMatch.setId(ChatbiUtils.getIdString(cellMatch.getKey(), bgmChatbiSessionCachePojo.getKeyIdMap()));
                    cellMatch.setKey(null);
                }
            }
        }

        dataTraceRs.setCellMatchList(cellMatchList);

        // Non-S calls write the session back under the request's session id, so node ids issued
        // here resolve in later dataNodeTrace calls.
        if (!ShowTypeEnum.contains(dataTraceRq.getShowType(), ShowTypeEnum.S)) {
            BgmChatbiSessionHelper.updateSession(dataTraceRq.getSessionId(), bgmChatbiSessionCachePojo);
        }
        return dataTraceRs;
    }

    /**
     * 节点数据追踪
     *
     * @param params 入参
     * @return 节点数据追踪结果
     */
    @Override
    public Map<String, Object> dataNodeTrace(Map<String, Object> params) {
        // Re-traces one node from a session. The node id is resolved through the session, its
        // stored path is rebuilt into a one-item trace request, and getDataTraceRs runs with the
        // already loaded session. With GET_NODE_INFO it only returns the cached node.
        return EbV3ApiHelper.getFinalResultMap(() -> {
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "dataNodeTrace_RQ", () -> JsonUtils.getJsonString(params));
            if (MapUtils.isEmpty(params)) {
                throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                        "BgmChatbiServiceImpl_10", "epm-eb-ai"));
            }

            // 转换
            DataTraceByIdRq dataTraceByIdRq = JsonUtils.convertValue(params, DataTraceByIdRq.class);

            // 参数校验，会话ID非空
            if (StringUtils.isBlank(dataTraceByIdRq.getSessionId())) {
                throw new KDBizException(ResManager.loadResFormat("会话ID不能为空。",
                        "BgmChatbiServiceImpl_10", "epm-eb-ai"));
            }
            // 参数校验，节点ID非空
            if (StringUtils.isBlank(dataTraceByIdRq.getId())) {
                throw new KDBizException(ResManager.loadResFormat("节点ID不能为空。",
                        "BgmChatbiServiceImpl_11", "epm-eb-ai"));
            }

            // 会话缓存对象
            BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo =
                    BgmChatbiSessionHelper.getSession(dataTraceByIdRq.getSessionId());

            // 根据节点ID值查询 baseRsOrChildItemPojo
            BaseRsOrChildItemPojo baseRsOrChildItemPojo = getBaseRsOrChildItemPojo(bgmChatbiSessionCachePojo, dataTraceByIdRq.getId());
            // A null node covers both an unknown id and a session with no id map.
            if (baseRsOrChildItemPojo == null) {
                // 该节点不存在。
                throw new KDBizException(ResManager.loadResFormat("会话中不存在该节点：%1。",
                        "BgmChatbiServiceImpl_12", "epm-eb-ai", dataTraceByIdRq.getId()));
            }

            // 获取节点的路径path对象
            Path path = baseRsOrChildItemPojo.getPath();
            // The rebuilt trace needs the node's model number and dimension-member data, so a path
            // without data is rejected.
            if (path == null || path.getData() == null || MapUtils.isEmpty(path.getData())) {
                // 节点路径或路径数据为空： %1。
                throw new KDBizException(ResManager.loadResFormat("节点路径或路径数据为空： %1。",
                        "BgmChatbiServiceImpl_14", "epm-eb-ai", dataTraceByIdRq.getId()));
            }

            if (GET_NODE_INFO.equals(dataTraceByIdRq.getQueryType())) {
                // 不进行数据追踪，只返回节点粗略结果
                DataTraceRs dataTraceRs = new DataTraceRs();
                // Node-info mode hides children and filters fields by showType, then returns a
                // single-node list. It skips the session write that a trace does.
                ChatbiUtils.hideChildren(baseRsOrChildItemPojo);
                dataTraceRs.setFullCellRelationList(Lists.newArrayList(baseRsOrChildItemPojo));
                ChatbiUtils.hideFields(dataTraceRs.getFullCellRelationList(), Collections.emptyMap(), dataTraceByIdRq.getShowType());
                return EbV3ApiHelper.getResultMap(dataTraceRs);
            } else {

                // 根据节点路径的维度成员组合构造数据追踪请求
                DataTraceRq dataTraceRq = new DataTraceRq();
                // The session id is carried over so the trace result is saved into the same
                // session, unless showType is S.
                dataTraceRq.setSessionId(dataTraceByIdRq.getSessionId());
                dataTraceRq.setModelNumber(path.getModelNumber());
                Map<String, DimAndMember> dimAndMemberMap = new HashMap<>(16);
                // Path pairs come first, and request pairs then replace them per dimension. Path
                // {Entity:E1,Account:A1} with request [Entity:E2] traces {Entity:E2,Account:A1}.
                if (MapUtils.isNotEmpty(path.getData())) {
                    dimAndMemberMap = path.getData().entrySet().stream()
                            .map(entry -> new DimAndMember()
                                    .setDimNumber(entry.getKey())
                                    .setMemberNumber(entry.getValue()))
                            .collect(Collectors.toMap(DimAndMember::getDimNumber, item -> item, (v1, v2) -> v1));
                }
                Map<String, DimAndMember> mergeDimAndMemberMap = mergeDimAndMemberMap(dataTraceByIdRq.getDimAndMemberList());
                for (DimAndMember dimAndMember : mergeDimAndMemberMap.values()) {
                    dimAndMemberMap.put(dimAndMember.getDimNumber(), dimAndMember);
                }
                DataTraceItemRq dataTraceItemRq = new DataTraceItemRq();
                // Null trace level or max cell size is left for getDataTraceRs to fill with
                // defaults.
                dataTraceItemRq.setTraceLevel(dataTraceByIdRq.getTraceLevel());
                dataTraceItemRq.setMaxCellSize(dataTraceByIdRq.getMaxCellSize());
                dataTraceItemRq.setDimAndMemberList(new ArrayList<>(dimAndMemberMap.values()));
                dataTraceRq.setItems(Collections.singletonList(dataTraceItemRq));
                dataTraceRq.setShowType(dataTraceByIdRq.getShowType());

                // Passing the loaded session stops getDataTraceRs from reloading it. showType S
                // still switches to a fresh session there.
                Map<String, Object> resultMap = EbV3ApiHelper.getResultMap(getDataTraceRs(dataTraceRq, bgmChatbiSessionCachePojo));
                EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "dataNodeTrace_RS", () -> JsonUtils.getJsonString(resultMap));
                return resultMap;
            }
        }, "DATA_NODE_TRACE_ERROR", ResManager.loadKDString("'节点数据追踪'失败。", "EbCharbiRestfulServiceImpl_19", "epm-eb-ai"));
    }

    /**
     * Drops null or blank pairs, then rejects any dimension named more than once. Equal member
     * numbers also count, so [Entity:E1, Entity:E1, Period:P1] throws with "Entity". The result
     * may be an immutable empty map.
     */
    private static Map<String, DimAndMember> mergeDimAndMemberMap(List<DimAndMember> dimAndMemberList) {
        if (CollectionUtils.isEmpty(dimAndMemberList)) {
            return Collections.emptyMap();
        }
        Map<String, List<DimAndMember>> dimGroupMap = dimAndMemberList.stream()
                .filter(item -> item != null
                        && StringUtils.isNotBlank(item.getDimNumber())
                        && StringUtils.isNotBlank(item.getMemberNumber()))
                .collect(Collectors.groupingBy(DimAndMember::getDimNumber));
        if (MapUtils.isEmpty(dimGroupMap)) {
            return Collections.emptyMap();
        }
        String duplicateDimString = dimGroupMap.entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(","));
        if (StringUtils.isNotBlank(duplicateDimString)) {
            throw new KDBizException(ResManager.loadResFormat("%1 包含不止一个维度成员。",
                    "BgmChatbiServiceImpl_16", "epm-eb-ai", duplicateDimString));
        }
        // Every group has exactly one entry at this point, so taking the first gives the
        // dimension's only member.
        return dimGroupMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, item -> item.getValue().get(0)));
    }

    /**
     * The session's key-id map must be a HashBiMap, since the cast fails otherwise. Its inverse
     * turns a public node id back into the internal key, and that key selects the cached node.
     */
    private static BaseRsOrChildItemPojo getBaseRsOrChildItemPojo(BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo, String idString) {
        HashBiMap<String, String> keyIdMap = (HashBiMap<String, String>) bgmChatbiSessionCachePojo.getKeyIdMap();
        if (MapUtils.isEmpty(keyIdMap)) {
            return null;
        }
        String keyString = keyIdMap.inverse()
                .get(idString);
        if (StringUtils.isBlank(keyString)) {
            return null;
        }
        return bgmChatbiSessionCachePojo.getBaseRsOrChildItemPojoMap().get(keyString);
    }

    /**
     * F7选择成员
     * 注：参数模型参数使用modelNumber
     *
     * @param params 入参
     * @return 维度成员结果
     */
    @Override
    public Map<String, Object> queryDimensionMembers(Map<String, Object> params) {
        // Serves a paged member picker for one dimension of a template. The template fixes the
        // dataset and views. Members are filtered by view, dataset (for Account), text, read
        // permission and selected node. The response holds a row page, a total, columns, views
        // and, on request, a non-leaf tree.
        return EbV3ApiHelper.getFinalResultMap(() -> {

            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "queryDimensionMembers_RQ", () -> JsonUtils.getJsonString(params));

            DimAndMemberF7Rq rq = JsonUtils.convertValue(params, DimAndMemberF7Rq.class);
            // Paging defaults are filled in and required fields checked before any model or
            // template lookup.
            checkAndComplate(rq);

            // body内容
            F7BaseDataRs resp = new F7BaseDataRs();

            // 加载模型
            IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(rq.getModelNumber());
            // Template validation needs the model id resolved from the number, and the template
            // must belong to that model.
            Long modelId = modelCacheHelper.getModelobj().getId();

            // 校验模板ID
            Long templateDatasetId = getTemplateDatasetId(modelId, ObjUtils.getLong(rq.getTemplateId()));

            // 模板上的维度组合
            Map<String, List<Long>> viewGroupViewMap = modelCacheHelper.getViewGroupViewsByDataSet(templateDatasetId);

            // 维度是否存在
            Dimension dimension = modelCacheHelper.getDimension(rq.getDimNumber());
            // The dimension must exist before views and members are resolved. viewIdLong stays
            // null for dimensions without views.
            if (dimension == null) {
                throw new KDBizException(ResManager.loadResFormat("维度不存在: %1",
                        "EbCharbiRestfulServiceImpl_6", "epm-eb-ai", rq.getDimNumber()));
            }

            // 视图
            Long viewIdLong = getViewIdLong(rq, dimension, viewGroupViewMap);

            // For view dimensions, members are read from eb_viewmember. Otherwise they come from
            // the dimension's own member entity.
            Data data = new Data();
            data.setTitle(dimension.getName());

            // 成员模型
            String memberEntity = (viewIdLong != null ? "eb_viewmember" : dimension.getMemberModel());

            // 查询成员
            QFilter memberFilter = new QFilter("model", "=", modelId)
                    .and(new QFilter("dimension", "=", dimension.getId()))
                    .and("level", "!=", 1);   // 过滤一级成员
            // Filters stack up: model, dimension and level != 1, then the view. Account members
            // are further limited to the template's dataset.
            if (viewIdLong != null) {
                memberFilter = memberFilter.and(new QFilter("view", "=", viewIdLong));
            }

            if (SysDimensionEnum.Account.getNumber().equals(rq.getDimNumber())) {
                memberFilter = memberFilter.and(new QFilter("dataset", "=", templateDatasetId));
            }

            // Matches the text anywhere in number or name. Filter "100" matches number "1001" or a
            // name containing "100". Wildcard characters in the input pass into the pattern
            // unchanged.
            if (StringUtils.isNotBlank(rq.getFilter())) {
                QFilter likeFilter = new QFilter("number", "like", "%" + rq.getFilter() + "%")
                        .or("name", "like", "%" + rq.getFilter() + "%");
                memberFilter = memberFilter.and(likeFilter);
            }

            // 维度成员读权限
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(
                    dimension.getNumber(), modelId, 0L, viewIdLong, DimMembPermType.READ, true);
            // A null permission set adds no restriction, an empty set throws, and otherwise only
            // listed numbers remain. The same set also limits the tree below.
            if (permMemberNumbers != null) {
                if (permMemberNumbers.isEmpty()) {
                    throw new KDBizException(ResManager.loadResFormat("用户对该维度无任何维度成员读权限。",
                            "EbCharbiRestfulServiceImpl_9", "epm-eb-ai"));
                }
                memberFilter = memberFilter.and("number", "in", permMemberNumbers);
            }

            // Limits results to the selected member and its direct children. A non-numeric id
            // throws NumberFormatException.
            if (StringUtils.isNotBlank(rq.getSelectedNodeId())) {
                // 匹配前端传过来的成员id或父id
                QFilter qFilter = new QFilter("parent", "=", Long.parseLong(rq.getSelectedNodeId()))
                        .or("id", "=", Long.parseLong(rq.getSelectedNodeId()));
                memberFilter = memberFilter.and(qFilter);
            }

            // The row list is attached before it is filled, so the response always carries a list,
            // possibly empty.
            List<RowItem> rows = new ArrayList<>();
            data.setRows(rows);
            // 成员
            try (DataSet dataSet = ORM.create().queryDataSet(EbCharbiRestfulServiceImpl.class.getSimpleName() + ".queryDimensionMembers",
                    memberEntity,
                    "number,name",
                    memberFilter.toArray(),
                    "longnumber",
                    (rq.getStart() - 1) * rq.getLength(),
                    rq.getLength())) {

                // Page offset is (start - 1) * length in longnumber order. start=3, length=10
                // skips 20 rows and returns up to 10. try-with-resources closes the DataSet.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    RowItem rowItem = new RowItem();

                    rowItem.setNumber(row.getString("number"));
                    rowItem.setName(row.getString("name"));
                    // Row id is the member number, while tree nodes below use database ids.
                    rowItem.setId(rowItem.getNumber());
                    rows.add(rowItem);
                }
            }
            // The total reuses the full filter without paging, so it counts every matching member.
            data.setTotal(ORM.create().count(memberEntity, memberEntity, memberFilter.toArray()));

            // 列
            data.setColumns(buildColumns());

            // 视图
            if (viewIdLong != null) {
                // Views list the current view first, then the template's other views for the
                // dimension in their stored order.
                List<Long> viewIdLongList = viewGroupViewMap.get(rq.getDimNumber());
                if (viewIdLongList != null && !viewIdLongList.isEmpty()) {
                    List<Long> otherViewIdLongList = viewIdLongList.stream()
                            .filter(item -> !item.equals(viewIdLong))
                            .collect(Collectors.toList());
                    List<ViewItem> viewItemList = getViewItemList(otherViewIdLongList, dimension);
                    // 当前视图排在首位
                    viewItemList.addAll(0, getViewItemList(Lists.newArrayList(viewIdLong), dimension));
                    data.setViews(viewItemList);
                }
            }

            // 树结构（非叶子成员）
            if (rq.getTreeLength() == null || rq.getTreeLength() == 0) {
                // The tree is built only when treeLength is null or 0. It holds non-leaf members
                // under the same view, dataset and permission limits, with no text or page filter.
                // A parent id of 0 becomes "" to mark a root.
                List<QFilter> treeFilterList = new ArrayList<>();
                treeFilterList.add(new QFilter("model", "=", modelId));
                treeFilterList.add(new QFilter("dimension", "=", dimension.getId()));
                treeFilterList.add(new QFilter("isleaf", "=", false));
                if (viewIdLong != null) {
                    treeFilterList.add(new QFilter("view", "=", viewIdLong));
                }
                if (SysDimensionEnum.Account.getNumber().equals(rq.getDimNumber())) {
                    treeFilterList.add(new QFilter("dataset", "=", templateDatasetId));
                }
                if (permMemberNumbers != null) {
                    treeFilterList.add(new QFilter("number", "in", permMemberNumbers));
                }
                DynamicObjectCollection treeDocs = QueryServiceHelper.query(memberEntity, "id,number,name,parent.id", treeFilterList.toArray(new QFilter[0]), "longnumber");
                List<TreeNodeItem> tree = new ArrayList<>();
                for (DynamicObject doc : treeDocs) {
                    long parentId = doc.getLong("parent.id");
                    TreeNodeItem treeNode = new TreeNodeItem().setId(String.valueOf(doc.getLong("id")))
                            .setName(doc.getString("name"))
                            .setNumber(doc.getString("number"))
                            .setParentId(parentId != 0 ? String.valueOf(parentId) : "");
                    tree.add(treeNode);
                }
                data.setTree(tree);
            }

            resp.setData(data);
            Map<String, Object> resultMap = EbV3ApiHelper.getResultMap(resp);
            EpmLogUtils.logWhenEnable(EB_CHARBI_RESTFUL_SERVICE_IMPL, "queryDimensionMembers_RS", () -> JsonUtils.getJsonString(resultMap));
            return resultMap;
        }, "DATA_NODE_TRACE_ERROR", ResManager.loadKDString("'查询维度成员结构'失败。", "EbCharbiRestfulServiceImpl_22", "epm-eb-ai"));

    }

    /**
     * Maps view ids to ViewItems in input order. Any id unknown to the dimension throws.
     */
    private static List<ViewItem> getViewItemList(List<Long> viewIdLongList, Dimension dimension) {
        return viewIdLongList
                .stream()
                .map(item -> {
                    View view = dimension.getView(item);
                    if (view == null) {
                        throw new KDBizException(ResManager.loadResFormat("维度视图不存在: %1",
                                "EbCharbiRestfulServiceImpl_7", "epm-eb-ai", item));
                    }
                    return new ViewItem()
                            .setId(String.valueOf(view.getId()))
                            .setName(view.getName())
                            .setNumber(view.getNumber());
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns null for dimensions without views. A blank view name selects the dimension's default
     * view. Otherwise the name must match the number of a view in the template's view group for
     * this dimension, and a missing group or no match throws.
     */
    private static Long getViewIdLong(DimAndMemberF7Rq rq, Dimension dimension, Map<String, List<Long>> viewGroupViewMap) {
        Long viewIdLong = null;
        if (DimensionViewServiceHelper.hasView(rq.getDimNumber())) {
            if (StringUtils.isBlank(rq.getView())) {
                View view = dimension.getView(dimension.getDefaultViewId());
                if (view == null) {
                    throw new KDBizException(ResManager.loadResFormat("维度视图不存在: %1",
                            "EbCharbiRestfulServiceImpl_7", "epm-eb-ai", dimension.getDefaultViewId()));
                }
                viewIdLong = view.getId();
            } else {
                List<Long> viewIdLongList = viewGroupViewMap.get(rq.getDimNumber());
                if (CollectionUtils.isEmpty(viewIdLongList)) {
                    throw new KDBizException(ResManager.loadResFormat("维度视图不存在: %1",
                            "EbCharbiRestfulServiceImpl_7", "epm-eb-ai", rq.getView()));
                }
                viewIdLong = LambdaUtils.getTarget(viewIdLongList, item -> {
                    View view = dimension.getView(item);
                    return view != null && view.getNumber().equals(rq.getView());
                });
                // Both null and zero from the search count as no match.
                if (ObjUtils.nullOrZero(viewIdLong)) {
                    throw new KDBizException(ResManager.loadResFormat("维度视图不存在: %1",
                            "EbCharbiRestfulServiceImpl_7", "epm-eb-ai", rq.getView()));
                }
            }
        }
        return viewIdLong;
    }

    /**
     * Column fields number and name match the properties set on each RowItem.
     */
    private static List<ColumnItem> buildColumns() {
        List<ColumnItem> columns = new ArrayList<>(2);
        columns.add(new ColumnItem()
                .setTitle(ResManager.loadKDString("编码", "EbCharbiRestfulServiceImpl_3", "epm-eb-ai"))
                .setField("number"));

        columns.add(new ColumnItem()
                .setTitle(ResManager.loadKDString("名称", "EbCharbiRestfulServiceImpl_4", "epm-eb-ai"))
                .setField("name"));
        return columns;
    }

    /**
     * Mutates the request in place. A null or non-positive start becomes 1 and a null length
     * becomes 10. Model number, dimension number and template id must be non-blank.
     */
    public static void checkAndComplate(DimAndMemberF7Rq dimAndMemberF7Rq) {
        if (dimAndMemberF7Rq.getStart() == null || dimAndMemberF7Rq.getStart() < 1) {
            dimAndMemberF7Rq.setStart(1);
        }
        if (dimAndMemberF7Rq.getLength() == null) {
            dimAndMemberF7Rq.setLength(10);
        }
        if (StringUtils.isBlank(dimAndMemberF7Rq.getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空。",
                    "BgmChatbiServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(dimAndMemberF7Rq.getDimNumber())) {
            throw new KDBizException(ResManager.loadKDString("维度编码不能为空。",
                    "EbCharbiRestfulServiceImpl_8", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(dimAndMemberF7Rq.getTemplateId())) {
            throw new KDBizException(ResManager.loadKDString("模板ID不能为空。",
                    "EbCharbiRestfulServiceImpl_11", "epm-eb-ai"));
        }
    }

    /**
     * The template must exist under the given model and point to a dataset. Null or zero template
     * ids and dataset ids both throw, each with the template id in the message.
     */
    public static Long getTemplateDatasetId(Long modelIdLong, Long templateIdLong) {
        // 校验模板ID
        if (ObjUtils.nullOrZero(templateIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("模板ID不能为空。",
                    "EbCharbiRestfulServiceImpl_11", "epm-eb-ai"));
        }
        DynamicObject templateObj = QueryServiceHelper.queryOne("eb_templateentity", "dataset.id", new QFilter("id",
                "=", templateIdLong).and("model", "=", modelIdLong).toArray());
        if (templateObj == null) {
            // 模板不存在: %1
            throw new KDBizException(ResManager.loadResFormat("模板不存在: %1",
                    "EbCharbiRestfulServiceImpl_12", "epm-eb-ai", templateIdLong));
        }
        Long datasetId = templateObj.getLong("dataset.id");
        if (ObjUtils.nullOrZero(datasetId)) {
            // 模板未关联数据集: %1
            throw new KDBizException(ResManager.loadResFormat("模板未关联数据集: %1",
                    "EbCharbiRestfulServiceImpl_13", "epm-eb-ai", templateIdLong));
        }

        return datasetId;
    }

    /**
     *
     * @param userIdLong userId
     * @param adminModelIds 已授权的 modelIds
     * @return 非管理员但有权限的 modelId
     */
    public static Set<Long> getNotAdminButWithPermRecordModelIdLongSet(Long userIdLong, Set<Long> adminModelIds) {
        // Finds BGMD or BG models outside the admin set on which the user, or a group the user
        // belongs to, has a permission record. A null or zero user id yields an empty set.
        if (userIdLong == null || userIdLong == 0) {
            return Collections.emptySet();
        }

        QFilter modelFilter = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BG.getIndex()});
        if (adminModelIds != null && !adminModelIds.isEmpty()) {
            modelFilter = modelFilter.and("id", "not in", adminModelIds);
        }

        DynamicObjectCollection allModels = QueryServiceHelper.query("epm_model", "id", modelFilter.toArray());
        if (CollectionUtils.isEmpty(allModels)) {
            return Collections.emptySet();
        }

        // Ids are collected into a set, so this set can be narrowed below without touching the
        // caller's admin set.
        Set<Long> nonAdminModelIds = allModels.stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());

        if (nonAdminModelIds.isEmpty()) {
            return Collections.emptySet();
        }

        // 使用 Set 去重
        Set<Long> result = new HashSet<>(16);

        // 2. 用 MainRecordSqlBuilder 直接查询 userId 的权限记录
        MainRecordSqlBuilder userSqlBuilder = new MainRecordSqlBuilder();
        // Direct user records are read first. Each record adds its model id to the result.
        userSqlBuilder.setUserFilter(userIdLong);
        userSqlBuilder.setModelsFilter(nonAdminModelIds);
        final Map<Long, DimMembPermRecord> userRecords = MembPermRecordUtil.readMainRecord(userSqlBuilder, null, null, null);
        userRecords.values()
                .forEach(record -> result.add(record.getModelId()));

        // Models already granted to the user are removed, so group records are only queried for
        // the rest. For example, candidates {1,2,3} with a user record on 1 leave {2,3} for the
        // group step.
        nonAdminModelIds.removeAll(result);

        // 3. 先判断是否还有非管理员且没有查出有权限的 modelId
        if (!nonAdminModelIds.isEmpty()) {
            // 4. 用 UserUtils.getAllRefUserGroupIds 获取所有关联的 userGroupId
            List<Long> allRefUserGroupIds = UserUtils.getAllRefUserGroupIds(userIdLong);

            // Group records are read only when the user belongs to at least one group. A group
            // record on model 3 would make the result {1,3}.
            if (!allRefUserGroupIds.isEmpty()) {
                // 5. 用 MainRecordSqlBuilder 配置所有关联的 userGroupId
                MainRecordSqlBuilder groupSqlBuilder = new MainRecordSqlBuilder();
                groupSqlBuilder.setUsersFilter(allRefUserGroupIds);
                groupSqlBuilder.setModelsFilter(nonAdminModelIds);
                final Map<Long, DimMembPermRecord> groupRecords = MembPermRecordUtil.readMainRecord(groupSqlBuilder, null, null, null);
                groupRecords.values()
                        .forEach(record -> result.add(record.getModelId()));
            }
        }

        // 6. 返回所有有权限的 modelId
        return result;
    }

    /**
     * Union of the models where the user has admin rights for this application type and those
     * reached through permission records. The admin set is passed in so those models are excluded
     * from the second lookup.
     */
    public static Set<Long> getHasPermModelIdLongSet(Long userIdLong) {
        Set<Long> authorizedModelIdLongSet = MemberPermHelper.getLimitedModelListByUser(APPLICATION_TYPE_ENUM, userIdLong);

        Set<Long> notAdminButWithPermRecordModelIdLongSet = getNotAdminButWithPermRecordModelIdLongSet(userIdLong, authorizedModelIdLongSet);
        Set<Long> hasPermModelIdLongSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(authorizedModelIdLongSet)) {
            hasPermModelIdLongSet.addAll(authorizedModelIdLongSet);
        }
        if (CollectionUtils.isNotEmpty(notAdminButWithPermRecordModelIdLongSet)) {
            hasPermModelIdLongSet.addAll(notAdminButWithPermRecordModelIdLongSet);
        }

        return hasPermModelIdLongSet;
    }

    /**
     * 校验维度成员组合的读权限
     *
     * @param modelCacheHelper 体系缓存对象
     * @param datasetId 数据集ID，由调用方确定
     * @param dimAndMemberMap 维度编码 -> 成员编码映射
     */
    public static void checkReadPermission(
            IModelCacheHelper modelCacheHelper,
            Long datasetId,
            Map<String, String> dimAndMemberMap) {

        // Resolves each dimension-member pair by member number across any view and skips blank
        // pairs. An unknown member throws naming both numbers. The resolved members go, with the
        // model id and given dataset, to OlapDataLogHelper for the read check.
        Map<String, MemberItem> memberGroupMap = Maps.newHashMapWithExpectedSize(dimAndMemberMap.size());

        for (Map.Entry<String, String> entry : dimAndMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();
            if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memberNumber)) {
                continue;
            }

            Member mem = modelCacheHelper.getMemberByAnyView(dimNumber, memberNumber);
            if (mem == null) {
                throw new KDBizException(ResManager.loadResFormat("%1 维度下维度成员不存在: %2。",
                        "EbCharbiRestfulServiceImpl_21", "epm-eb-ai", dimNumber, memberNumber));
            }
            // One MemberItem per dimension. Callers pass single-member maps, so nothing is
            // overwritten.
            memberGroupMap.put(dimNumber, new MemberItem(mem));
        }

        OlapDataLogHelper.checkReadPermission(
                modelCacheHelper.getModelobj().getId(),
                datasetId,
                memberGroupMap);
    }
}
