/*
 * Implements EpmToolService around a per-session cache object, EpmToolSessionCachePojo. Each
 * session-bound method loads that object by session id, reads from it or adds to its
 * template-structure map, its full cell-relation node list and its id-to-cell map, and then writes
 * it back with updateEpmToolSession. Template lookups return the page and row/column dimension
 * items merged into one list, and missing templates are fetched before being returned.
 * Cell-relation methods either navigate nodes already held in the session, completing children on
 * demand, or run data query/trace requests for dimension-member combinations and append the
 * converted root nodes. Invalid arguments are rejected up front with localized
 * IllegalArgumentException messages.
 */
package kd.epm.eb.ai.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.ai.exception.WorkflowExecutionException;
import kd.epm.eb.ai.helper.EpmToolHelper;
import kd.epm.eb.ai.helper.EpmToolSessionHelper;
import kd.epm.eb.ai.pojo.CellIdAndParentIdPojo;
import kd.epm.eb.ai.pojo.CellMatchResult;
import kd.epm.eb.ai.pojo.CellRelationNode;
import kd.epm.eb.ai.pojo.CellRelationPojo;
import kd.epm.eb.ai.pojo.EpmMcpTemplate;
import kd.epm.eb.ai.pojo.EpmToolSessionCachePojo;
import kd.epm.eb.ai.pojo.TemplateStructureCachePojo;
import kd.epm.eb.ai.pojo.TemplateStructurePojo;
import kd.epm.eb.ai.pojo.TemplateStructureResultPojo;
import kd.epm.eb.ai.service.DataQueryV3ServiceImpl;
import kd.epm.eb.ai.service.EpmToolService;
import kd.epm.eb.ai.utils.ChatbiUtils;
import kd.epm.eb.ai.utils.EpmActionUtils;
import kd.epm.eb.ai.utils.EpmToolUtils;
import kd.epm.eb.ai.vo.dataqueryortrace.rq.DataQueryOrTraceRq;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description Epm工具服务实现
 */
public class EpmToolServiceImpl implements EpmToolService {
    private static final Log log = LogFactory.getLog(EpmToolServiceImpl.class);
    /**
     * Public key passed to every EpmLogUtils.logWhenEnable call below, so the diagnostic JSON
     * dumps of this class are switched on and off together under one name.
     */
    public static final String EPM_TOOL_SERVICE_IMPL = "EPM_TOOL_SERVICE_IMPL";

    @Override
    public List<EpmMcpTemplate> queryTemplateList(final String name) {
        // Only templates whose ids this helper returns are listed. The name argument is not used
        // by this method.
        final List<Long> userTemplateIdList = EpmToolHelper.getUserTemplateIdList();
        if (CollectionUtils.isEmpty(userTemplateIdList)) {
            // An empty id list returns an immutable empty list without running a query, so no "id
            // in ()" filter is ever built.
            return Collections.emptyList();
        }
        final QFilter qFilter = new QFilter("id", "in", userTemplateIdList);
        return EpmToolHelper.queryTemplate(qFilter);
    }

    @Override
    public List<DimsItem> queryTemplateStructureByTemplateId(final String sessionId, final String templateId) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(templateId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("模板ID不能为空", "EpmToolServiceImpl_2", "epm-eb-ai"));
        }
        // The session object is dereferenced straight away, so the caller must pass an id that
        // EpmToolSessionHelper can resolve.
        final EpmToolSessionCachePojo epmToolSessionCachePojo = EpmToolSessionHelper.getEpmToolSession(sessionId);
        final Map<String, TemplateStructureCachePojo> templateStructureCachePojoMap = epmToolSessionCachePojo.getTemplateStructureCachePojoMap();
        final TemplateStructureCachePojo cacheTemplateStructureCachePojo = templateStructureCachePojoMap.get(templateId);
        if (cacheTemplateStructureCachePojo != null) {
            // A cache hit returns without calling updateEpmToolSession, because nothing in the
            // session changed.
            return ChatbiUtils.merge(cacheTemplateStructureCachePojo.getPageDimsItemList(), cacheTemplateStructureCachePojo.getRowcolDimsItemList());
        }
        // On a miss the structure is loaded, stored under the template id, and the whole session
        // object is written back before returning.
        final TemplateStructureCachePojo templateStructureCachePojo = EpmToolHelper.getTemplateStructureCachePojo(templateId);
        epmToolSessionCachePojo.getTemplateStructureCachePojoMap().put(templateId, templateStructureCachePojo);
        // 更新缓存
        EpmToolSessionHelper.updateEpmToolSession(sessionId, epmToolSessionCachePojo);
        return templateStructureCachePojo != null ? ChatbiUtils.merge(templateStructureCachePojo.getPageDimsItemList(), templateStructureCachePojo.getRowcolDimsItemList()) : Collections.emptyList();
    }

    @Override
    public TemplateStructureResultPojo queryTemplateStructureByTemplateIdList(final String sessionId, final List<String> templateIdList) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        if (CollectionUtils.isEmpty(templateIdList)) {
            throw new IllegalArgumentException(ResManager.loadKDString("模板ID集合不能为空", "EpmToolServiceImpl_3", "epm-eb-ai"));
        }
        final EpmToolSessionCachePojo epmToolSessionCachePojo = EpmToolSessionHelper.getEpmToolSession(sessionId);
        final Map<String, TemplateStructureCachePojo> templateStructureCachePojoMap = epmToolSessionCachePojo.getTemplateStructureCachePojoMap();
        // Sized to the request, because every id gets exactly one entry whether it hits the cache,
        // loads or fails.
        final List<TemplateStructurePojo> templateStructurePojoList = new ArrayList<>(templateIdList.size());
        for (final String templateId : templateIdList) {
            final TemplateStructurePojo templateStructurePojo = new TemplateStructurePojo();
            templateStructurePojo.setTemplateId(templateId);
            // The entry is added before it is filled, so it stays in position even when a later
            // step takes the continue path.
            templateStructurePojoList.add(templateStructurePojo);
            // A duplicate id in the list hits the cache on its second occurrence if the first
            // occurrence loaded successfully. For example, ["T1","T1"] loads T1 once and returns
            // two entries with the same dimension items.
            final TemplateStructureCachePojo cacheTemplateStructureCachePojo = templateStructureCachePojoMap.get(templateId);
            if (cacheTemplateStructureCachePojo != null) {
                templateStructurePojo.setTemplateDimsItemList(ChatbiUtils.merge(cacheTemplateStructureCachePojo.getPageDimsItemList(), cacheTemplateStructureCachePojo.getRowcolDimsItemList()));
                continue;
            }
            // The pair carries either the loaded structure (left) or the Throwable raised while
            // loading (right). Only the right side is checked here to decide failure.
            final Pair<TemplateStructureCachePojo, Throwable> pair = EpmToolHelper.getTemplateStructureCachePojoPair(templateId);
            if (pair.getRight() != null) {
                // Only the exception message is returned to the caller. The failed id is not
                // cached, so a later call tries to load it again.
                templateStructurePojo.setExceptionString(pair.getRight().getMessage());
                continue;
            }
            final TemplateStructureCachePojo templateStructureCachePojo = pair.getLeft();
            epmToolSessionCachePojo.getTemplateStructureCachePojoMap().put(templateId, templateStructureCachePojo);
            templateStructurePojo.setTemplateDimsItemList(ChatbiUtils.merge(templateStructureCachePojo.getPageDimsItemList(), templateStructureCachePojo.getRowcolDimsItemList()));
        }
        // 更新缓存
        EpmToolSessionHelper.updateEpmToolSession(sessionId, epmToolSessionCachePojo);
        return new TemplateStructureResultPojo().setTemplateStructurePojoList(templateStructurePojoList);
    }

    @Override
    public CellRelationNode getCellRelationNodeByIdAndParentId(final String sessionId, final String id,
                                                               final String parentId) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException(ResManager.loadKDString("节点ID不能为空", "EpmToolServiceImpl_4", "epm-eb-ai"));
        }
        final EpmToolSessionCachePojo epmToolSessionCachePojo = EpmToolSessionHelper.getEpmToolSession(sessionId);
        final Pair<CellRelationNode, CellRelationNode> rootNodeAndCurrentNodePair =
                EpmToolUtils.findRootNodeAndCurrentNodeByIdAndParentId(epmToolSessionCachePojo.getFullCellRelationNodeList(), id, parentId);
        if (rootNodeAndCurrentNodePair == null) {
            throw new IllegalArgumentException(ResManager.loadResFormat("未找到节点。(id:%1$s,parentId:%2$s)", "EpmToolServiceImpl_5", "epm-eb-ai", id, parentId));
        }
        // The right side of the pair is the node that was found. Its children are completed only
        // when needCompleteBoolean says so, using the cells in the session's id-to-cell map.
        if (EpmToolUtils.needCompleteBoolean(rootNodeAndCurrentNodePair.getRight())) {
            final CellMatchResult cellMatchResult = new CellMatchResult();
            cellMatchResult.setId(id);
            cellMatchResult.setParentId(parentId);
            EpmToolUtils.childDataCompletion(cellMatchResult, rootNodeAndCurrentNodePair.getRight(), epmToolSessionCachePojo.getIdCellMap());
            // 更新缓存
            EpmToolSessionHelper.updateEpmToolSession(sessionId, epmToolSessionCachePojo);
        }
        return rootNodeAndCurrentNodePair.getLeft();
    }

    @Override
    public CellRelationNode getCellRelationNodeByDimAndMemberMap(final String sessionId, final String templateId,
                                                                 final Map<String, String> dimAndMemberMap) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(templateId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("模板ID不能为空", "EpmToolServiceImpl_2", "epm-eb-ai"));
        }
        if (MapUtils.isEmpty(dimAndMemberMap)) {
            throw new IllegalArgumentException(ResManager.loadKDString("维度成员组合不能为空", "EpmToolServiceImpl_6", "epm-eb-ai"));
        }
        final EpmToolSessionCachePojo epmToolSessionCachePojo = EpmToolSessionHelper.getEpmToolSession(sessionId);
        final Map<String, TemplateStructureCachePojo> templateStructureCachePojoMap = epmToolSessionCachePojo.getTemplateStructureCachePojoMap();
        // A template structure that is not in the session map is loaded for this request only and
        // is not put into the map here.
        TemplateStructureCachePojo cacheTemplateStructureCachePojo = templateStructureCachePojoMap.get(templateId);
        if (cacheTemplateStructureCachePojo == null) {
            cacheTemplateStructureCachePojo = EpmToolHelper.getTemplateStructureCachePojo(templateId);
        }
        // The model number comes from the template structure, and the trace level and the
        // cell-size limit come from EpmToolHelper settings. The request data holds one map, built
        // from the template structure together with the caller's partial combination.
        final DataQueryOrTraceRq rq = new DataQueryOrTraceRq()
                .setModelNumber(cacheTemplateStructureCachePojo.getReportStructureRs().getModelNumber())
                .setTraceLevel(EpmToolHelper.getDefaultTraceLevelInteger())
                .setMaxCellSize(EpmToolHelper.getMaxCellSizeInteger())
                .setData(Lists.newArrayList(EpmToolUtils.getFullDimAndMemberMap(cacheTemplateStructureCachePojo, dimAndMemberMap)));
        // A new DataQueryV3ServiceImpl is created on every call. The result list is validated
        // before any item is converted.
        final List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = new DataQueryV3ServiceImpl().doQueryAndTraceByWithMaxCellSizeInteger(rq);
        // 数据校验
        ChatbiUtils.validateDataQueryOrTraceRsItemList(dataQueryOrTraceRsItemList);
        final List<CellRelationNode> newCellRelationNodeList = new ArrayList<>(dataQueryOrTraceRsItemList.size());
        // Each root item is converted into a CellRelationNode, with the id-to-cell map of the
        // session passed in as well.
        for (final DataQueryOrTraceRsItem rootItem : dataQueryOrTraceRsItemList) {
            newCellRelationNodeList.add(EpmToolUtils.convertNewRsItem(rootItem,
                    epmToolSessionCachePojo.getIdCellMap()));
        }
        // New nodes are appended, so the session's full list keeps growing across calls and later
        // id/parentId lookups can find them.
        epmToolSessionCachePojo.getFullCellRelationNodeList().addAll(newCellRelationNodeList);
        // 更新缓存
        EpmToolSessionHelper.updateEpmToolSession(sessionId, epmToolSessionCachePojo);
        // Only the first converted root node is returned, although every converted node was
        // appended to the session.
        return newCellRelationNodeList.get(0);
    }

    @Override
    public EpmToolSessionCachePojo getEpmToolSessionCachePojo(final String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        return EpmToolSessionHelper.getEpmToolSession(sessionId);
    }

    @Override
    public CellRelationPojo getCellRelationPojoByDimAndMemberMapList(final String sessionId,
                                                                     final String templateId,
                                                                     final List<Map<String, String>> dimAndMemberMapList) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(templateId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("模板ID不能为空", "EpmToolServiceImpl_2", "epm-eb-ai"));
        }
        if (CollectionUtils.isEmpty(dimAndMemberMapList)) {
            throw new IllegalArgumentException(ResManager.loadKDString("维度成员映射列表不能为空", "EpmToolServiceImpl_7", "epm-eb-ai"));
        }
        final EpmToolSessionCachePojo epmToolSessionCachePojo = EpmToolSessionHelper.getEpmToolSession(sessionId);
        final Map<String, TemplateStructureCachePojo> templateStructureCachePojoMap = epmToolSessionCachePojo.getTemplateStructureCachePojoMap();
        TemplateStructureCachePojo cacheTemplateStructureCachePojo = templateStructureCachePojoMap.get(templateId);
        if (cacheTemplateStructureCachePojo == null) {
            cacheTemplateStructureCachePojo = EpmToolHelper.getTemplateStructureCachePojo(templateId);
        }
        // The result list and the id list grow in step, one element each per input map, so index i
        // refers to the same combination in both.
        final List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = new ArrayList<>(dimAndMemberMapList.size());
        final List<CellIdAndParentIdPojo> cellIdAndParentIdPojoList = new ArrayList<>(dimAndMemberMapList.size());
        for (final Map<String, String> dimAndMemberMap : dimAndMemberMapList) {
            final CellIdAndParentIdPojo cellIdAndParentIdPojo = new CellIdAndParentIdPojo();
            cellIdAndParentIdPojoList.add(cellIdAndParentIdPojo);
            // Every combination gets its own request and its own query call, so one empty result
            // does not hide the results of the other combinations.
            final DataQueryOrTraceRq rq = new DataQueryOrTraceRq()
                    .setModelNumber(cacheTemplateStructureCachePojo.getReportStructureRs().getModelNumber())
                    .setTraceLevel(EpmToolHelper.getDefaultTraceLevelInteger())
                    .setMaxCellSize(EpmToolHelper.getMaxCellSizeInteger())
                    .setData(Lists.newArrayList(EpmToolUtils.getFullDimAndMemberMap(cacheTemplateStructureCachePojo, dimAndMemberMap)));

            final List<DataQueryOrTraceRsItem> itemDataQueryOrTraceRsItemList =
                    new DataQueryV3ServiceImpl().doQueryAndTraceByWithMaxCellSizeInteger(rq);
            if (CollectionUtils.isEmpty(itemDataQueryOrTraceRsItemList)) {
                // The null placeholder keeps later results at the same index as their
                // CellIdAndParentIdPojo, which records why it is empty.
                dataQueryOrTraceRsItemList.add(null);
                cellIdAndParentIdPojo.setExceptionString(ResManager.loadKDString("查询到的数据为空", "EpmToolServiceImpl_12", "epm-eb-ai"));
                continue;
            }
            // Only the first item of each query result is kept for that combination.
            dataQueryOrTraceRsItemList.add(itemDataQueryOrTraceRsItemList.get(0));
        }
        //只有一个维度组合且存在异常信息时，直接抛异常
        if (dataQueryOrTraceRsItemList.size() == 1) {
            final String exceptionString = cellIdAndParentIdPojoList.get(0).getExceptionString();
            if (StringUtils.isNotBlank(exceptionString)) {
                throw new WorkflowExecutionException("DATA_QUERY_RESULT_EMPTY", exceptionString);
            }
        }

        // 数据校验
        ChatbiUtils.validateDataQueryOrTraceRsItemList(dataQueryOrTraceRsItemList);

        final List<CellRelationNode> newCellRelationNodeList = new ArrayList<>(dataQueryOrTraceRsItemList.size());
        // Null placeholders are skipped, so failed positions keep their exception message and no
        // id. For example, inputs [m1,m2,m3] with m2 empty give results [r1,null,r3], and only
        // entries 0 and 2 get an id and parentId.
        for (int i = 0, dataQueryOrTraceRsItemListSizeInt = dataQueryOrTraceRsItemList.size(); i < dataQueryOrTraceRsItemListSizeInt; i++) {
            final DataQueryOrTraceRsItem dataQueryOrTraceRsItem = dataQueryOrTraceRsItemList.get(i);
            if (dataQueryOrTraceRsItem != null) {
                final CellRelationNode cellRelationNode = EpmToolUtils
                        .convertNewRsItem(dataQueryOrTraceRsItem, epmToolSessionCachePojo.getIdCellMap());
                newCellRelationNodeList.add(cellRelationNode);
                cellIdAndParentIdPojoList.get(i).setId(cellRelationNode.getId()).setParentId(cellRelationNode.getParentId());
            }
        }
        epmToolSessionCachePojo.getFullCellRelationNodeList().addAll(newCellRelationNodeList);
        // 更新缓存
        EpmToolSessionHelper.updateEpmToolSession(sessionId, epmToolSessionCachePojo);
        final CellRelationPojo cellRelationPojo = new CellRelationPojo();
        // The returned list is the session's accumulated node list, including nodes added by
        // earlier calls, not only the nodes created here.
        cellRelationPojo.setFullCellRelationNodeList(epmToolSessionCachePojo.getFullCellRelationNodeList());
        cellRelationPojo.setCellIdAndParentIdPojoList(cellIdAndParentIdPojoList);
        // The id-to-cell map is attached only when this helper flag is true, which keeps it out of
        // the response otherwise.
        if (EpmToolHelper.addIdCellMapBoolean()) {
            cellRelationPojo.setIdCellMap(epmToolSessionCachePojo.getIdCellMap());
        }
        return cellRelationPojo;
    }

    @Override
    public CellRelationPojo getCellRelationPojoByIdAndParentId(final String sessionId, final String id,
                                                               final String parentId) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException(ResManager.loadKDString("节点ID不能为空", "EpmToolServiceImpl_4", "epm-eb-ai"));
        }
        final EpmToolSessionCachePojo epmToolSessionCachePojo = EpmToolSessionHelper.getEpmToolSession(sessionId);
        final Pair<CellRelationNode, CellRelationNode> rootNodeAndCurrentNodePair =
                EpmToolUtils.findRootNodeAndCurrentNodeByIdAndParentId(epmToolSessionCachePojo.getFullCellRelationNodeList(), id, parentId);
        if (rootNodeAndCurrentNodePair == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未找到节点：%1$s", "EpmToolServiceImpl_8", "epm-eb-ai", id));
        }
        // Child completion here sets only the id on the match result, while
        // getCellRelationNodeByIdAndParentId also sets the parentId.
        if (EpmToolUtils.needCompleteBoolean(rootNodeAndCurrentNodePair.getRight())) {
            final CellMatchResult cellMatchResult = new CellMatchResult();
            cellMatchResult.setId(id);
            EpmToolUtils.childDataCompletion(cellMatchResult, rootNodeAndCurrentNodePair.getRight(),
                    epmToolSessionCachePojo.getIdCellMap());
            // 更新缓存
            EpmToolSessionHelper.updateEpmToolSession(sessionId, epmToolSessionCachePojo);
        }
        // A new CellRelationPojo is built on each call. No per-combination id list is set, because
        // this lookup does not create nodes.
        final CellRelationPojo cellRelationPojo = new CellRelationPojo();
        cellRelationPojo.setFullCellRelationNodeList(epmToolSessionCachePojo.getFullCellRelationNodeList());
        if (EpmToolHelper.addIdCellMapBoolean()) {
            cellRelationPojo.setIdCellMap(epmToolSessionCachePojo.getIdCellMap());
        }
        return cellRelationPojo;
    }

    @Override
    public CellRelationPojo getCellRelationByModelDimAndMemberMapList(final String sessionId,
                                                                      final String modelNumber,
                                                                      final List<Map<String, String>> dimAndMemberMapList) {

        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("会话ID不能为空", "EpmToolServiceImpl_1", "epm-eb-ai"));
        }
        if (StringUtils.isBlank(modelNumber)) {
            throw new IllegalArgumentException(ResManager.loadKDString("体系编码不能为空", "EpmToolServiceImpl_9", "epm-eb-ai"));
        }
        if (CollectionUtils.isEmpty(dimAndMemberMapList)) {
            throw new IllegalArgumentException(ResManager.loadKDString("维度成员组合集合不能为空", "EpmToolServiceImpl_10", "epm-eb-ai"));
        }
        final EpmToolSessionCachePojo epmToolSessionCachePojo = EpmToolSessionHelper.getEpmToolSession(sessionId);
        // The model cache is resolved once and reused for every combination, both for dataset
        // dimensions and for dimension display names.
        final IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(modelNumber);
        final List<DataQueryOrTraceRsItem> dataQueryOrTraceRsItemList = new ArrayList<>(dimAndMemberMapList.size());
        final List<CellIdAndParentIdPojo> cellIdAndParentIdPojoList = new ArrayList<>(dimAndMemberMapList.size());
        for (final Map<String, String> dimAndMemberMap : dimAndMemberMapList) {
            final CellIdAndParentIdPojo cellIdAndParentIdPojo = new CellIdAndParentIdPojo();
            cellIdAndParentIdPojoList.add(cellIdAndParentIdPojo);
            // The first request carries the caller's raw map and is used only to resolve the
            // dataset. Its data is replaced before the real query.
            DataQueryOrTraceRq rq = new DataQueryOrTraceRq().setModelNumber(modelNumber)
                    .setTraceLevel(EpmToolHelper.getDefaultTraceLevelInteger())
                    .setMaxCellSize(EpmToolHelper.getMaxCellSizeInteger())
                    .setData(Lists.newArrayList(dimAndMemberMap));
            final Dataset dataset = DataQueryV3ServiceImpl.getDataSet(rq);
            // Numbers of every dimension of the dataset, which form the set of keys a complete
            // combination must cover.
            final Set<String> datasetDimensionNumberStringSet = modelCacheHelper.getDimensionList(dataset.getId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "datasetDimensionNumberStringSet", () -> JsonUtils.getJsonString(datasetDimensionNumberStringSet));
            // Keys that are not dimensions of the dataset are dropped. For example, dataset
            // dimensions {D1,D2,D3} and input {D1:a, D2:b, X:c} give {D1:a, D2:b}.
            final Map<String, String> usefulDimAndMemberMap = dimAndMemberMap.entrySet().stream().filter(item -> datasetDimensionNumberStringSet.contains(item.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "usefulDimAndMemberMap", () -> JsonUtils.getJsonString(usefulDimAndMemberMap));
            // A dataset dimension counts as absent when it is missing or its member is blank.
            // Continuing the example, D3 is absent. An input of {D1:"", D2:b, D3:c} would report
            // D1 as absent.
            final List<String> absentDimNumberStringList = datasetDimensionNumberStringSet.stream().filter(item -> StringUtils.isBlank(usefulDimAndMemberMap.get(item))).collect(Collectors.toList());
            EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "absentDimNumberStringList", () -> JsonUtils.getJsonString(absentDimNumberStringList));
            if (CollectionUtils.isNotEmpty(absentDimNumberStringList)) {
                // Absent dimensions are reported by their quoted display names, joined with
                // commas, in the order the set stream yields them.
                final List<String> absentDimNameStringList = absentDimNumberStringList.stream().map(item -> "'" + modelCacheHelper.getDimension(item).getName() + "'").collect(Collectors.toList());
                EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "absentDimNameStringList", () -> JsonUtils.getJsonString(absentDimNameStringList));
                cellIdAndParentIdPojo.setExceptionString(ResManager.loadKDString("维度组合不完整：%1$s", "EpmToolServiceImpl_11", "epm-eb-ai", String.join(",", absentDimNameStringList)));
                // The placeholder is added after the message is set, and the continue path skips
                // the query, so this combination never reaches the data service.
                dataQueryOrTraceRsItemList.add(null);
                continue;
            }
            EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "usefulDimAndMemberMap", () -> JsonUtils.getJsonString(usefulDimAndMemberMap));
            // The real query receives only the filtered map, so keys outside the dataset never
            // reach the data service.
            rq.setData(Lists.newArrayList(usefulDimAndMemberMap));
            final List<DataQueryOrTraceRsItem> itemDataQueryOrTraceRsItemList =
                    new DataQueryV3ServiceImpl().doQueryAndTraceByWithMaxCellSizeInteger(rq);
            // An empty query result is recorded the same way as an incomplete combination: a null
            // placeholder at this index plus a message on the matching entry.
            if (CollectionUtils.isEmpty(itemDataQueryOrTraceRsItemList)) {
                dataQueryOrTraceRsItemList.add(null);
                cellIdAndParentIdPojo.setExceptionString(ResManager.loadKDString("查询到的数据为空", "EpmToolServiceImpl_12", "epm-eb-ai"));
                continue;
            }
            dataQueryOrTraceRsItemList.add(itemDataQueryOrTraceRsItemList.get(0));
        }
        EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "cellIdAndParentIdPojoList", () -> JsonUtils.getJsonString(cellIdAndParentIdPojoList));
        EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "dataQueryOrTraceRsItemList", () -> JsonUtils.getJsonString(dataQueryOrTraceRsItemList));
        //只有一个维度组合且存在异常信息时，直接抛异常
        if (dataQueryOrTraceRsItemList.size() == 1) {
            final String exceptionString = cellIdAndParentIdPojoList.get(0).getExceptionString();
            if (StringUtils.isNotBlank(exceptionString)) {
                throw new WorkflowExecutionException("DATA_QUERY_RESULT_EMPTY", exceptionString);
            }
        }

        // 数据校验
        ChatbiUtils.validateDataQueryOrTraceRsItemList(dataQueryOrTraceRsItemList);

        final List<CellRelationNode> newCellRelationNodeList = new ArrayList<>(dataQueryOrTraceRsItemList.size());
        // Same index pairing as in the template variant: only positions with a non-null result get
        // an id and parentId from the converted node.
        for (int i = 0, dataQueryOrTraceRsItemListSizeInt = dataQueryOrTraceRsItemList.size(); i < dataQueryOrTraceRsItemListSizeInt; i++) {
            final DataQueryOrTraceRsItem dataQueryOrTraceRsItem = dataQueryOrTraceRsItemList.get(i);
            if (dataQueryOrTraceRsItem != null) {
                final CellRelationNode cellRelationNode = EpmToolUtils
                        .convertNewRsItem(dataQueryOrTraceRsItem, epmToolSessionCachePojo.getIdCellMap());
                newCellRelationNodeList.add(cellRelationNode);
                cellIdAndParentIdPojoList.get(i).setId(cellRelationNode.getId()).setParentId(cellRelationNode.getParentId());
            }
        }
        // The converted nodes are appended to the session's full list before the write-back, so
        // they become reachable by id and parentId in later calls.
        epmToolSessionCachePojo.getFullCellRelationNodeList().addAll(newCellRelationNodeList);
        // 更新缓存
        EpmToolSessionHelper.updateEpmToolSession(sessionId, epmToolSessionCachePojo);
        EpmLogUtils.logWhenEnable(EPM_TOOL_SERVICE_IMPL, "cellIdAndParentIdPojoList", () -> JsonUtils.getJsonString(epmToolSessionCachePojo));
        final CellRelationPojo cellRelationPojo = new CellRelationPojo();
        // As in the template variant, the response exposes the whole accumulated session node
        // list, plus the per-combination entries in input order.
        cellRelationPojo.setFullCellRelationNodeList(epmToolSessionCachePojo.getFullCellRelationNodeList());
        cellRelationPojo.setCellIdAndParentIdPojoList(cellIdAndParentIdPojoList);
        if (EpmToolHelper.addIdCellMapBoolean()) {
            cellRelationPojo.setIdCellMap(epmToolSessionCachePojo.getIdCellMap());
        }
        return cellRelationPojo;
    }

}
