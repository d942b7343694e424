/*
 * Builds a description of a budget template's dimensions and members for an AI tool response.
 * buildTemplateDataMap picks one of three routes from the input map: a name search through
 * matchTemplateList, an explicit template id handled by dealFromChat, or an open report page
 * handled by dealFromReport. Both deal methods load the template model and the model cache and
 * look up dimension descriptions. They then fill an ordered map with template and model identity,
 * page dims, hidden dims, and one entry per data area split into row, column and area-hidden dims.
 * The chat route narrows Entity members and attaches variable values read from task list and
 * scheme assignment records, while the report route feeds the report's current variable and member
 * selections into the same structure.
 */
package kd.epm.eb.ai.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.action.TemplateToolAction;
import kd.epm.eb.ai.utils.EpmActionUtils;
import kd.epm.eb.ai.utils.GptActionUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebBusiness.serviceHelper.UserDistributeServiceHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.utils.ReportEditHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 模板工具Service
 *
 */

public class TemplateV2ServiceImpl {

    /**
     * Used only in dealFromReport, to record why a ReportEditHelper could not be built before that
     * failure is turned into a business exception.
     */
    private final static Log logger = LogFactory.getLog(TemplateV2ServiceImpl.class);

    /**
     * 工具Action与Id的映射常量
     */
    public final static String TEMPLATE_TOOL_V2_ACTION="TEMPLATE_TOOL_V2_ACTION";
    /**
     * 模板Id
     */
    public static final String TEMPLATE_ID = "TEMPLATE_ID";

    /**
     * Input key for a template name fragment. When present it wins over TEMPLATE_ID and over the
     * page id, and its value goes into the like search in matchTemplateList.
     */
    public static final String MATCH_TEMPLATE = "MATCH_TEMPLATE";

    /**
     * Entry point. The input is serialized to JSON only if logging for TEMPLATE_TOOL_V2_ACTION is
     * enabled, because the supplier defers the work. The template data is then wrapped under the
     * same action key. An empty map from a failed name match is passed through unchanged.
     */
    public Map<String, Object> result(Map<String, String> inputParamMap) {
        EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_V2_ACTION, "inputParamMap", () -> {
            return JsonUtils.getJsonString(inputParamMap);
        });
        return EpmActionUtils.createResultMap(
                TEMPLATE_TOOL_V2_ACTION,
                buildTemplateDataMap(inputParamMap)
        );
    }

    /**
     * 构造模板数据
     *
     * @param inputParamMap 用户输入参数map
     * @return 模板Map
     */
    public <T> Map<String, Object> buildTemplateDataMap(Map<String, T> inputParamMap) {
        // Route precedence is MATCH_TEMPLATE, then TEMPLATE_ID, then the page id, so an input
        // carrying both keys is treated as a name search and its TEMPLATE_ID is ignored.
        if (inputParamMap.containsKey(MATCH_TEMPLATE)) {
            String templateNameString = Convert.toStr(inputParamMap.get(MATCH_TEMPLATE));
            DynamicObjectCollection dynamicObjectCollection = matchTemplateList(templateNameString);
            if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
                // No match, or no permission filter in matchTemplateList, gives an immutable empty
                // map instead of an exception, so the caller receives an empty result.
                return Collections.emptyMap();
            }

            // matchTemplateList sorts by template number, so the template with the lowest number
            // gets the full dealFromChat description and every other hit is only summarised.
            DynamicObject templateDynamicObject = dynamicObjectCollection.get(0);
            Map<String, Object> resultMap = dealFromChat(templateDynamicObject.getString("id"));
            // With the query limit of 10, at most 9 other templates are listed. For example, 4
            // hits give full details for hit 0 and summaries for hits 1 to 3.
            if (dynamicObjectCollection.size() > 1) {
                int dynamicObjectCollectionSizeInt = dynamicObjectCollection.size();
                List<Map<String, String>> otherTemplateMapList = new ArrayList<>(dynamicObjectCollectionSizeInt - 1);
                for (int i = 1; i < dynamicObjectCollectionSizeInt; i++) {
                    DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                    // The five keys use the aliases modelName and modelNumber defined in
                    // matchTemplateList's select list. Any change to those aliases must be made in
                    // both places.
                    Map<String, String> map = Maps.newHashMapWithExpectedSize(5);
                    map.put("templateId", dynamicObject.getString("id"));
                    map.put("templateName", dynamicObject.getString("name"));
                    map.put("templateNumber", dynamicObject.getString("number"));
                    map.put("modelName", dynamicObject.getString("modelName"));
                    map.put("modelNumber", dynamicObject.getString("modelNumber"));
                    otherTemplateMapList.add(map);
                }
                // resultMap is the LinkedHashMap built by dealFromChat, so it can take this extra
                // key, which is placed after dataArea.
                resultMap.put("otherTemplate", otherTemplateMapList);
            }
            return resultMap;
        }
        if (inputParamMap.containsKey(TEMPLATE_ID)) {
            // Convert.toStr lets the generic map carry a String or any other value type. A blank
            // result makes dealFromChat throw.
            String templateString = Convert.toStr(inputParamMap.get(TEMPLATE_ID));
            return dealFromChat(templateString);
        }
        // With neither key present, the request is treated as coming from an open report page and
        // resolved through its page id.
        String pageIdString = GptActionUtils.getPageIdString(inputParamMap);
        return dealFromReport(pageIdString);
    }

    /**
     * 智能问答处理
     * @param templateIdString 模板Id
     */
    public static Map<String, Object> dealFromChat(String templateIdString) {
        // A blank id throws at once, before any template lookup, so the later steps can assume an
        // id exists.
        if (StringUtils.isBlank(templateIdString)) {
            throw new KDBizException(ResManager.loadResFormat("未指定模板，请检查。",
                    "TemplateToolAction_4", "epm-eb-ai"));
        }

        Pair<ITemplateModel, String> templateModelPair = TemplateModelHelper.getTemplateModel(templateIdString);
        // The pair's right side is the only existence check. A blank right value means the
        // template is reported as missing, and the left model is not used in that case.
        if (StringUtils.isBlank(templateModelPair.getRight())) {
            throw new KDBizException(ResManager.loadResFormat("指定模板不存在，请检查。",
                    "TemplateToolAction_5", "epm-eb-ai"));
        }

        ITemplateModel templateModel = templateModelPair.getLeft();
        // Unlike dealFromReport, no variable values, system variable values or system variable
        // views are passed, so members are resolved without a report's current selections.
        TemplateMemberModel templateMemberModel = templateModel.retrieveQuoteMembersWithChildrenByArea(
                templateModel.getModelId(),
                MemberPropCacheService.getOrCreate(templateModel.getModelId()),
                null,
                null,
                null
        );

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        /*
        1.处理页面维度、切片、数据区重复问题
         */
        // 页面维度成员
        Map<String, Set<String>> pageMemberMap = templateMemberModel.getPageMember();
        // 视图维度成员
        Map<String, Set<String>> viewMemberMap = templateMemberModel.getViewMember();
        // 多数据区维度成员
        List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = templateMemberModel.getAreaMemberRelList();

        // 提取页面维度、多数据区中切片维度的成员
        Map<String, Set<String>> assignDimAndMemberSetMap = getAssignDimAndMemberSetMap(modelCacheHelper, pageMemberMap, areaMemberRelList);
        // Only dimensions already on the page are narrowed. A slice dimension found only in data
        // areas is left for the system-dimension merge further down.
        if (MapUtils.isNotEmpty(pageMemberMap) && MapUtils.isNotEmpty(assignDimAndMemberSetMap)) {
            for (Map.Entry<String, Set<String>> entry : assignDimAndMemberSetMap.entrySet()) {
                String dimString = entry.getKey();
                if (pageMemberMap.containsKey(dimString)) {
                    Set<String> memberStringSet = pageMemberMap.get(dimString);
                    // 如果页面无成员则取交集后的成员，如果有则再交集一遍
                    if (CollectionUtils.isEmpty(memberStringSet)) {
                        // An empty page set takes all assigned members. A non-empty one keeps only
                        // the intersection, for example page {A,B,C} with assigned {B,C,D} becomes
                        // {B,C}, and disjoint sets give an empty set.
                        pageMemberMap.put(dimString, entry.getValue());
                    } else {
                        pageMemberMap.put(dimString, entry.getValue().stream().filter(memberStringSet::contains).collect(Collectors.toSet()));
                    }
                }
            }
        }

        /*
         * 2.获取变量维度下的所有变量值
         */
        Map<String, Map<String, Set<String>>> dimVarAndMemberMap = Collections.emptyMap();
        // Variable values are looked up only when the template has variable dimensions. Otherwise
        // the immutable empty map is passed to every buildDimObjectListV2 call.
        Set<String> varDimSet = templateMemberModel.getVarDimSet();
        if (CollectionUtils.isNotEmpty(varDimSet)) {
            dimVarAndMemberMap = getDimVarAndMemberMap(modelCacheHelper, varDimSet);
        }

        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        Dataset dataSet = modelCacheHelper.getDataSet(bgTemplate.getDatasetID());

        // 准备：获取模型model下维度number、description字典
        QFilter[] filterArray = new QFilter("model", "=", templateModel.getModelId()).toArray();
        // Dimension descriptions are queried once per call and shared by every page, hidden and
        // area build below.
        DynamicObjectCollection dimensionDynamicObjectCollection = QueryServiceHelper.query("epm_dimension", "number,description", filterArray);
        // Rows with a blank description are dropped, so those dimensions have no entry in the map.
        // If a number occurs twice, the merge function keeps the first description and avoids a
        // duplicate-key exception.
        Map<String, String> dimensionNumberAndDescriptionMap = dimensionDynamicObjectCollection.stream().filter(item -> StringUtils.isNotBlank(item.getString("description")))
                .collect(Collectors.toMap(item -> item.getString("number"), item -> item.getString("description"), (v1, v2) -> v1));

        // A LinkedHashMap keeps the keys in the order they are inserted here, so the response
        // always lists identity fields, then page, hide and dataArea.
        Map<String, Object> resultMap = new LinkedHashMap<>(9);
        resultMap.put("templateId", ObjUtils.getString(bgTemplate.getId()));
        resultMap.put("modelName", modelCacheHelper.getModelobj().getName());
        resultMap.put("templateName", bgTemplate.getName());
        resultMap.put("templateNumber", bgTemplate.getNumber());
        resultMap.put("modelNumber", modelCacheHelper.getModelobj().getNumber());
        resultMap.put("datasetNumber", dataSet.getNumber());
        // 处理页面成员
        Map<String, Map<String, Object>> pageDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper, templateMemberModel.getPageMember(), dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
        // The page dims are those of getPageMember, after the Entity narrowing above has updated
        // the map it returned.
        resultMap.put("page", MapInitHelper.ofMap("dims", pageDimObjectMap.values()));
        // 隐藏成员
        Map<String, Map<String, Object>> hideDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper, viewMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
        resultMap.put("hide", MapInitHelper.ofMap("dims", hideDimObjectMap.values()));
        List<Map<String, Object>> dataAreaList = new ArrayList<>(8);
        // The list is put into the result before it is filled, and each area map is added before
        // its keys are set. The response still receives the completed content because the same
        // objects are referenced.
        resultMap.put("dataArea", dataAreaList);
        if (CollectionUtils.isNotEmpty(areaMemberRelList)) {
            for (TemplateMemberModel.AreaMemberRel areaMemberRel : areaMemberRelList) {
                Map<String, Object> dataAreaObject = new LinkedHashMap<>(3);
                dataAreaList.add(dataAreaObject);
                // 数据区行维、列维、隐藏维
                Map<String, Set<String>> areaRowColMemberMap = areaMemberRel.getRowColMember();
                if (areaRowColMemberMap == null) {
                    // A null row/column map becomes an immutable empty map, and this branch skips
                    // the system-dimension merge, so computeIfAbsent is never called on that map.
                    areaRowColMemberMap = Collections.emptyMap();
                } else {
                    // 行列维度存在系统维度时，会作为独立项存在于 getSysDimSet 中，需合并其切片维度成员统一处理
                    Set<String> sysDimSet = areaMemberRel.getSysDimSet();
                    if (CollectionUtils.isNotEmpty(sysDimSet)) {
                        for (String sysDim : sysDimSet) {
                            // assignDimAndMemberSetMap holds only Entity members, so this adds
                            // Entity members to an area whose system dimensions include Entity.
                            // Dimensions without assigned members are left as they are.
                            Set<String> sysMemberStringSet = assignDimAndMemberSetMap.get(sysDim);
                            if (CollectionUtils.isNotEmpty(sysMemberStringSet)) {
                                // computeIfAbsent creates a set when the dimension has no entry
                                // yet, and addAll then unions the assigned members into any
                                // members already listed for the area.
                                areaRowColMemberMap.computeIfAbsent(sysDim, item-> new HashSet<>(16))
                                        .addAll(sysMemberStringSet);
                            }
                        }
                    }
                }

                // 行维度关联维度因子
                Set<String> rowMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getRowMemberRelDims())) {
                    // The relation dims are copied into a HashSet so the partition loop below can
                    // look up dimension numbers by hash.
                    rowMemberRelDimStringSet = new HashSet<>(areaMemberRel.getRowMemberRelDims());
                }
                // 列维度关联维度因子
                Set<String> colMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getColMemberRelDims())) {
                    colMemberRelDimStringSet = new HashSet<>(areaMemberRel.getColMemberRelDims());
                }

                // Every row-related dimension is seeded with a null member set, so it still
                // appears as a row dim when the area has no members for it.
                Map<String, Set<String>> rowMemberMap = Maps.newHashMapWithExpectedSize(rowMemberRelDimStringSet.size());
                for (String dimString : rowMemberRelDimStringSet) {
                    rowMemberMap.put(dimString, null);
                }
                Map<String, Set<String>> colMemberMap = Maps.newHashMapWithExpectedSize(colMemberRelDimStringSet.size());
                for (String dimString : colMemberRelDimStringSet) {
                    colMemberMap.put(dimString, null);
                }
                // The capacity is the number of dims left after the row and column dims are
                // removed, floored at 0. The floor matters because related dims that are missing
                // from the area map would otherwise make the estimate negative.
                Map<String, Set<String>> areaHideMemberMap = Maps.newHashMapWithExpectedSize(Math.max(areaRowColMemberMap.size() - rowMemberRelDimStringSet.size() - colMemberRelDimStringSet.size(), 0));
                for (Map.Entry<String, Set<String>> entry : areaRowColMemberMap.entrySet()) {
                    String dimensionNumberString = entry.getKey();

                    // Each dimension goes to exactly one bucket, and row is checked first. A
                    // dimension listed as both row-related and column-related therefore ends up
                    // only in rows, and anything unrelated becomes area-hidden.
                    if (rowMemberRelDimStringSet.contains(dimensionNumberString)) {
                        rowMemberMap.put(dimensionNumberString, entry.getValue());
                        continue;
                    }
                    if (colMemberRelDimStringSet.contains(dimensionNumberString)) {
                        colMemberMap.put(dimensionNumberString, entry.getValue());
                        continue;
                    }
                    areaHideMemberMap.put(dimensionNumberString, entry.getValue());
                }

                // 行维
                Map<String, Map<String, Object>> rowDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper, rowMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
                dataAreaObject.put("row", MapInitHelper.ofMap("dims", rowDimObjectMap.values()));

                // 列维
                Map<String, Map<String, Object>> colDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper, colMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
                dataAreaObject.put("col", MapInitHelper.ofMap("dims", colDimObjectMap.values()));

                // 数据区隐藏维
                Map<String, Map<String, Object>> areaHideDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper, areaHideMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
                dataAreaObject.put("hideArea", MapInitHelper.ofMap("dims", areaHideDimObjectMap.values()));
            }
        }
        return resultMap;
    }

    /**
     * 智能报表预算处理
     *
     * @param pageIdString 页面Id字符串
     */
    public static Map<String, Object> dealFromReport(String pageIdString) {
        // Without a page id there is no report view to read, so the request fails before any
        // session lookup.
        if (StringUtils.isBlank(pageIdString)) {
            throw new KDBizException(ResManager.loadResFormat("未获取到打开的报表，请检查。",
                    "TemplateToolAction_1", "epm-eb-ai"));
        }
        // The view is looked up in the current session by page id. A page that is closed or
        // belongs to another session gives null and the error message names the id.
        final IFormView formView = SessionManager.getCurrent().getView(pageIdString);
        if (formView == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到指定页面：%1。",
                    "TemplateToolAction_2", "epm-eb-ai", pageIdString));
        }

        ReportEditHelper reportEditHelper;
        try {
            // Any exception from the constructor is logged with the action key and rethrown as a
            // business error asking the user to open the budget report instance page, so callers
            // see a single message for every failure cause.
            reportEditHelper = new ReportEditHelper(formView);
        } catch (Exception e) {
            logger.error(TEMPLATE_TOOL_V2_ACTION, e);
            throw new KDBizException(ResManager.loadResFormat("请在预算报表实例界面打开。",
                    "TemplateToolAction_3", "epm-eb-ai"));
        }

        ITemplateModel templateModel = reportEditHelper.getTemplateModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());

        AbstractReportPlugin abstractReportPlugin = reportEditHelper.getReportPlugin();
        // 数据集id
        Long datasetIdLong = abstractReportPlugin.getTemplateModel().getDatasetIdLong();
        Dataset dataSet = modelCacheHelper.getDataSet(datasetIdLong);
        Long busModelLong = modelCacheHelper.getBusModelByDataSet(dataSet.getId());

        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        // Holds the same identity keys as dealFromChat, in the same order, before page, hide and
        // dataArea are appended.
        Map<String, Object> resultMap = new LinkedHashMap<>(10);
        resultMap.put("templateId", ObjUtils.getString(bgTemplate.getId()));
        resultMap.put("modelName", modelCacheHelper.getModelobj().getName());
        resultMap.put("templateName", bgTemplate.getName());
        resultMap.put("templateNumber", bgTemplate.getNumber());
        resultMap.put("modelNumber", modelCacheHelper.getModelobj().getNumber());
        resultMap.put("datasetNumber", dataSet.getNumber());

        // The immutable empty defaults stay in place when the report has no system
        // current-variable dims, and the later helper calls receive them as they are.
        Map<String, String> sysVarValueMap = Collections.emptyMap();
        Map<String, Long> sysVarViewMap = Collections.emptyMap();
        Map<String, Long> tempSysVarViewMap = Collections.emptyMap();
        List<String> sysCurVarDimStringList = abstractReportPlugin.getTemplateModel().getSysCurVarDims();
        if (CollectionUtils.isNotEmpty(sysCurVarDimStringList)) {
            sysVarValueMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            sysVarViewMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            tempSysVarViewMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            Map<String, List<MemberCondition>> selectedMap = abstractReportPlugin.getSysCurVarMemberCache();
            // Dims without selected conditions are skipped entirely. Dims that have conditions
            // always record the first condition's view id, and a single-valued member and view are
            // recorded only when exactly one condition exists.
            for (String dimensionNumberString : sysCurVarDimStringList) {
                List<MemberCondition> memberConditionList = selectedMap.get(dimensionNumberString);
                if (CollectionUtils.isEmpty(memberConditionList)) {
                    continue;
                }
                Long viewIdLong = Convert.toLong(memberConditionList.get(0).getViewId());
                // computeIfAbsent keeps the first view id if a dimension is listed twice in
                // sysCurVarDimStringList.
                tempSysVarViewMap.computeIfAbsent(dimensionNumberString, item -> viewIdLong);

                // For example, a dimension with two selected conditions keeps only its view id in
                // tempSysVarViewMap and gets no value in sysVarValueMap or sysVarViewMap.
                if (memberConditionList.size() != 1) {
                    continue;
                }
                sysVarValueMap.put(dimensionNumberString, memberConditionList.get(0).getNumber());
                sysVarViewMap.put(dimensionNumberString, viewIdLong);
            }
        }

        // 维度number与F7 key 映射关系
        Map<String, String> dimensionNumberAndF7KeyMap = TemplateToolAction.getDimensionNumberAndF7KeyMap(abstractReportPlugin.getPageCache().get("f7_mapping_cache"));

        // 查询变量值
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(abstractReportPlugin.getProcessType(), templateModel.getModelId(), abstractReportPlugin.getTaskProcessId(), "1");

        // Unlike dealFromChat, the report's variable values and its single-valued system variable
        // members and views are applied when the template members are resolved.
        TemplateMemberModel templateMemberModel = templateModel.retrieveQuoteMembersWithChildrenByArea(
                templateModel.getModelId(),
                MemberPropCacheService.getOrCreate(templateModel.getModelId()),
                varValueMap,
                sysVarValueMap,
                sysVarViewMap
        );

        // 准备：获取模型model下维度number、description字典
        QFilter[] filterArray = new QFilter("model", "=", templateModel.getModelId()).toArray();
        DynamicObjectCollection dimensionDynamicObjectCollection = QueryServiceHelper.query("epm_dimension", "number,description", filterArray);
        Map<String, String> dimensionNumberAndDescriptionMap = dimensionDynamicObjectCollection.stream().filter(item -> StringUtils.isNotBlank(item.getString("description")))
                .collect(Collectors.toMap(item -> item.getString("number"), item -> item.getString("description"), (v1, v2) -> v1));

        // 处理页面成员
        Map<String, Map<String, Object>> pageDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper,
                templateMemberModel.getPageMember(),
                busModelLong,
                dimensionNumberAndDescriptionMap,
                Sets.newHashSet(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber()),
                null);
        // setCurrentMember runs only when the build produced dims, adding the report's current
        // selections to the page dims through the F7 mapping.
        if (MapUtils.isNotEmpty(pageDimObjectMap)) {
            TemplateToolAction.setCurrentMember(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, pageDimObjectMap);
        }
        resultMap.put("page", MapInitHelper.ofMap("dims", pageDimObjectMap.values()));

        // 隐藏成员
        Map<String, Set<String>> viewMemberMap = templateMemberModel.getViewMember();
        // The key set of the view map is passed as the fifth argument of the hidden-dim build.
        // When the view map is empty, an immutable empty set is passed instead.
        Set<String> viewDimStringSet = Collections.emptySet();
        if (MapUtils.isNotEmpty(viewMemberMap)) {
            viewDimStringSet = viewMemberMap.keySet();
        }
        Map<String, Map<String, Object>> hideDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper,
                viewMemberMap,
                busModelLong,
                dimensionNumberAndDescriptionMap,
                viewDimStringSet,
                null);
        if (MapUtils.isNotEmpty(hideDimObjectMap)) {
            TemplateToolAction.setCurrentMember(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, hideDimObjectMap);
        }
        resultMap.put("hide", MapInitHelper.ofMap("dims", hideDimObjectMap.values()));

        List<Map<String, Object>> dataAreaList = new ArrayList<>(8);
        resultMap.put("dataArea", dataAreaList);

        List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = templateMemberModel.getAreaMemberRelList();
        if (CollectionUtils.isNotEmpty(areaMemberRelList)) {
            for (TemplateMemberModel.AreaMemberRel areaMemberRel : areaMemberRelList) {
                Map<String, Object> dataAreaObject = new LinkedHashMap<>(3);
                dataAreaList.add(dataAreaObject);
                // 行列隐藏维成员
                Map<String, Set<String>> areaRowColMemberMap = areaMemberRel.getRowColMember();
                // Unlike dealFromChat, a non-null area map is used as it is. No system-dimension
                // Entity members are merged into it on this route.
                if (areaRowColMemberMap == null) {
                    areaRowColMemberMap = Collections.emptyMap();
                }

                // 行维度关联维度因子
                Set<String> rowMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getRowMemberRelDims())) {
                    rowMemberRelDimStringSet = new HashSet<>(areaMemberRel.getRowMemberRelDims());
                }
                // 列维度关联维度因子
                Set<String> colMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getColMemberRelDims())) {
                    colMemberRelDimStringSet = new HashSet<>(areaMemberRel.getColMemberRelDims());
                }
                Map<String, Set<String>> rowMemberMap = Maps.newHashMapWithExpectedSize(rowMemberRelDimStringSet.size());
                for (String dimString : rowMemberRelDimStringSet) {
                    rowMemberMap.put(dimString, null);
                }
                Map<String, Set<String>> colMemberMap = Maps.newHashMapWithExpectedSize(colMemberRelDimStringSet.size());
                for (String dimString : colMemberRelDimStringSet) {
                    colMemberMap.put(dimString, null);
                }
                // Same partition as in dealFromChat: row wins over column, the rest become
                // area-hidden, and the capacity is floored at 0.
                Map<String, Set<String>> areaHideMemberMap = Maps.newHashMapWithExpectedSize(Math.max(areaRowColMemberMap.size() - rowMemberRelDimStringSet.size() - colMemberRelDimStringSet.size(), 0));
                for (Map.Entry<String, Set<String>> entry : areaRowColMemberMap.entrySet()) {
                    String dimensionNumberString = entry.getKey();
                    if (rowMemberRelDimStringSet.contains(dimensionNumberString)) {
                        rowMemberMap.put(dimensionNumberString, entry.getValue());
                        continue;
                    }
                    if (colMemberRelDimStringSet.contains(dimensionNumberString)) {
                        colMemberMap.put(dimensionNumberString, entry.getValue());
                        continue;
                    }
                    areaHideMemberMap.put(dimensionNumberString, entry.getValue());
                }

                // 行维
                Map<String, Map<String, Object>> rowDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper,
                        rowMemberMap,
                        busModelLong,
                        dimensionNumberAndDescriptionMap,
                        null,
                        null);
                // Row and column dims get the system current-variable members and current values.
                // Both calls use the maps built in the loop above and run only when the build
                // produced dims.
                if (MapUtils.isNotEmpty(rowDimObjectMap)) {
                    TemplateToolAction.setSysCurVarMembers(modelCacheHelper, tempSysVarViewMap, sysCurVarDimStringList, rowDimObjectMap);
                    TemplateToolAction.setSysCurVarCurrentMember(modelCacheHelper, sysVarValueMap, sysVarViewMap, rowDimObjectMap);
                }
                dataAreaObject.put("row", MapInitHelper.ofMap("dims", rowDimObjectMap.values()));

                // 列维
                Map<String, Map<String, Object>> colDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper,
                        colMemberMap,
                        busModelLong,
                        dimensionNumberAndDescriptionMap,
                        null, null);
                if (MapUtils.isNotEmpty(colDimObjectMap)) {
                    TemplateToolAction.setSysCurVarMembers(modelCacheHelper, tempSysVarViewMap, sysCurVarDimStringList, colDimObjectMap);
                    TemplateToolAction.setSysCurVarCurrentMember(modelCacheHelper, sysVarValueMap, sysVarViewMap, colDimObjectMap);
                }
                dataAreaObject.put("col", MapInitHelper.ofMap("dims", colDimObjectMap.values()));

                // 隐藏维
                Map<String, Map<String, Object>> areaHideDimObjectMap = TemplateToolAction.buildDimObjectListV2(modelCacheHelper,
                        areaHideMemberMap,
                        busModelLong,
                        dimensionNumberAndDescriptionMap,
                        null, null);
                if (MapUtils.isNotEmpty(areaHideDimObjectMap)) {
                    // Area-hidden dims take the report's current member selection instead of the
                    // system variable handling used for rows and columns.
                    TemplateToolAction.setCurrentMember(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, areaHideDimObjectMap);
                }
                dataAreaObject.put("hideArea", MapInitHelper.ofMap("dims", areaHideDimObjectMap.values()));
            }
        }
        return resultMap;
    }

    /**
     * 获取页面维度或数据区系统维度中出现的切片维度及其成员
     *
     * @param pageMemberMap      页面维度成员
     * @param areaMemberRelList  数据区行列隐藏维成员
     * @return 维度与成员集合映射
     */
    public static Map<String, Set<String>> getAssignDimAndMemberSetMap(IModelCacheHelper modelCacheHelper, Map<String, Set<String>> pageMemberMap, List<TemplateMemberModel.AreaMemberRel> areaMemberRelList) {
        // 切片维度
        Set<String> assignDimStringSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber());
        // Collects the slice dims that occur on the page or as a system dimension in any data
        // area. A dimension found in both places is stored once.
        Set<String> dimStringSet = new HashSet<>(3);
        // 页面维度
        if (MapUtils.isNotEmpty(pageMemberMap)) {
            for (String dimString : assignDimStringSet) {
                if (pageMemberMap.containsKey(dimString)) {
                    dimStringSet.add(dimString);
                }
            }
        }
        // 数据区
        if (CollectionUtils.isNotEmpty(areaMemberRelList)) {
            // 汇总各数据区中的系统维度
            Set<String> sysDimSet = areaMemberRelList.stream()
                    .filter(item -> CollectionUtils.isNotEmpty(item.getSysDimSet()))
                    .flatMap(item -> item.getSysDimSet().stream())
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(sysDimSet)) {
                for (String dimString : assignDimStringSet) {
                    if (sysDimSet.contains(dimString)) {
                        dimStringSet.add(dimString);
                    }
                }
            }
        }
        // If Entity occurs neither on the page nor in any area, an immutable empty map is returned
        // and DataQueryV2ServiceImpl is not queried.
        if (CollectionUtils.isEmpty(dimStringSet)) {
            return Collections.emptyMap();
        }
        return DataQueryV2ServiceImpl.getAssignDimAndMemberSetMap(modelCacheHelper, dimStringSet);
    }

    /**
     * 获取维度下全部变量与成员映射关系
     *
     * @param dimStringSet 维度
     * @return 维度下全部变量与成员映射关系
     */
    public static Map<String, Map<String, Set<String>>> getDimVarAndMemberMap(IModelCacheHelper modelCacheHelper, Set<String> dimStringSet) {
        // Returns an immutable empty map for no dims, and also when none of the numbers resolve to
        // a dimension in the model cache. Unknown numbers are silently dropped.
        if (CollectionUtils.isEmpty(dimStringSet)) {
            return Collections.emptyMap();
        }

        // 获取维度number对应的维度Id
        Set<Long> dimIdLongSet = new HashSet<>(dimStringSet.size());
        for (String dimNumber : dimStringSet) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension != null) {
                dimIdLongSet.add(dimension.getId());
            }
        }
        if (dimIdLongSet.isEmpty()) {
            return Collections.emptyMap();
        }

        Long modelId = modelCacheHelper.getModelobj().getId();
        // The same map is filled by both collectors in turn: task list values first, then scheme
        // assignment values. How entries with the same dimension and variable combine is left to
        // putValue2MapByRule.
        Map<String, Map<String, Set<String>>> dimVarAndMemberMap = Maps.newHashMapWithExpectedSize(dimStringSet.size());
        collectVarValuesFromTaskList(modelId, dimIdLongSet, dimVarAndMemberMap);
        collectVarValuesFromSchemeAssign(modelId, dimIdLongSet, dimVarAndMemberMap);
        return dimVarAndMemberMap;
    }

    /**
     * Reads variable bindings for the given dims from the task list's entry rows. Each row whose
     * dimension, variable number and JSON value are all present contributes one member number to
     * the shared map.
     */
    private static void collectVarValuesFromTaskList(Long modelId, Set<Long> dimIdLongSet, Map<String, Map<String, Set<String>>> dimVarAndMemberMap) {
        String selectFields = "entryentity.dimension.number as dimension,entryentity.variablenumber.number as varnumber,entryentity.variablejson as variablejson";
        QFilter qFilter = new QFilter("model", "=", modelId).and("entryentity.dimension", "in", dimIdLongSet);
        // try-with-resources closes the DataSet even when a row fails to parse or a put throws.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("getDimVarAndMemberMap_task", "eb_tasklist", selectFields, qFilter.toArray(), null);) {
            if (dataset == null) {
                return;
            }
            while (dataset.hasNext()) {
                Row row = dataset.next();
                String jsonString = row.getString("variablejson");
                if (StringUtils.isBlank(jsonString)) {
                    continue;
                }

                String dimension = row.getString("dimension");
                if (StringUtils.isBlank(dimension)) {
                    continue;
                }

                String varNumber = row.getString("varnumber");
                if (StringUtils.isBlank(varNumber)) {
                    continue;
                }
                // The variable JSON is parsed as a map, and only its number entry is used. Rows
                // whose JSON is empty or has no number are skipped without error.
                Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(jsonString, Map.class);
                if (MapUtils.isEmpty(valueMap)) {
                    continue;
                }
                String memberNumberString = Convert.toStr(valueMap.get("number"));
                if (StringUtils.isBlank(memberNumberString)) {
                    continue;
                }
                ReportVarUtil.putValue2MapByRule(dimVarAndMemberMap, dimension, varNumber, memberNumberString);
            }
        }
    }

    /**
     * Same extraction as collectVarValuesFromTaskList, but over the entryentity3 rows of the
     * scheme assignment entity, and its results are added to the same map.
     */
    private static void collectVarValuesFromSchemeAssign(Long modelId, Set<Long> dimIdLongSet, Map<String, Map<String, Set<String>>> dimVarAndMemberMap) {
        String selectFields = "entryentity3.dimension.number as dimension,entryentity3.variablenumber.number as varnumber,entryentity3.variablejson as variablejson";
        QFilter qFilter = new QFilter("model", "=", modelId).and("entryentity3.dimension", "in", dimIdLongSet);
        // The DataSet is closed by try-with-resources. A null DataSet ends the method without
        // adding anything.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("getDimVarAndMemberMap_scheme", "eb_schemeassign", selectFields, qFilter.toArray(), null);) {
            if (dataset == null) {
                return;
            }
            while (dataset.hasNext()) {
                Row row = dataset.next();
                String variablejsonString = row.getString("variablejson");
                if (StringUtils.isBlank(variablejsonString)) {
                    continue;
                }

                String varNumber = row.getString("varnumber");
                if (StringUtils.isBlank(varNumber)) {
                    continue;
                }

                String dimension = row.getString("dimension");
                if (StringUtils.isBlank(dimension)) {
                    continue;
                }

                // Only the number entry of the parsed JSON is used. Blank or empty values skip the
                // row without stopping the loop.
                Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(variablejsonString, Map.class);
                if (MapUtils.isEmpty(valueMap)) {
                    continue;
                }
                String memberNumberString = Convert.toStr(valueMap.get("number"));
                if (StringUtils.isBlank(memberNumberString)) {
                    continue;
                }
                ReportVarUtil.putValue2MapByRule(dimVarAndMemberMap, dimension, varNumber, memberNumberString);
            }
        }
    }

    /**
     * Finds up to 10 templates whose name contains the fragment and that the current user may see,
     * sorted by template number. Null is returned for a blank fragment or when the user has no
     * model and no template permission at all.
     */
    public static DynamicObjectCollection matchTemplateList(String matchString) {
        if (StringUtils.isBlank(matchString)) {
            return null;
        }
        final int maxSize = 10;
        // 获取具有管理员权限的模型
        Set<Long> adminModelIds = MemberPermHelper.getLimitedModelListByUser();

        // Template permissions are checked for the user and for every group the user belongs to,
        // so a grant to any of those ids counts.
        Long userId = UserUtils.getUserId();
        Set<Long> userGroupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        Set<Long> allUserIds = new HashSet<>(userGroupIds);
        allUserIds.add(userId);

        QFilter userFilter = new QFilter("userid", "in", allUserIds);
        DynamicObjectCollection permRecords = QueryServiceHelper.query(
                "eb_templateuser_entity",
                "templateid",
                new QFilter[]{userFilter}
        );
        Set<Long> permTemplateIds = new HashSet<>(16);
        for (DynamicObject record : permRecords) {
            // Records with a zero template id are ignored, so they never add id 0 to the
            // permission filter.
            long templateId = record.getLong("templateid");
            if (templateId != 0) {
                permTemplateIds.add(templateId);
            }
        }

        // The fragment is wrapped in % on both sides, so it matches anywhere in the template name.
        QFilter templateNameFilter = new QFilter("name", "like", "%" + matchString + "%");

        QFilter permissionFilter;
        // The permission filter accepts templates in models returned by getLimitedModelListByUser,
        // or templates granted explicitly. When only one of the two sets is non-empty, only that
        // condition is used.
        if (CollectionUtils.isNotEmpty(adminModelIds) &&
                CollectionUtils.isNotEmpty(permTemplateIds)) {
            permissionFilter = new QFilter("model", "in", adminModelIds)
                    .or("id", "in", permTemplateIds);
        } else if (CollectionUtils.isNotEmpty(adminModelIds)) {
            permissionFilter = new QFilter("model", "in", adminModelIds);
        } else if (CollectionUtils.isNotEmpty(permTemplateIds)) {
            permissionFilter = new QFilter("id", "in", permTemplateIds);
        } else {
            // With neither source of permission the query is skipped and null is returned, which
            // buildTemplateDataMap treats as no match.
            return null;
        }

        // The name filter and the permission filter are ANDed, and results are ordered by number
        // and capped at maxSize, giving the first-hit-then-others order used by
        // buildTemplateDataMap.
        return QueryServiceHelper.query(
                "eb_templateentity",
                "id,name,number,model.name as modelName,model.shownumber as modelNumber",
                new QFilter[]{templateNameFilter, permissionFilter},
                "number",
                maxSize
        );
    }

}
