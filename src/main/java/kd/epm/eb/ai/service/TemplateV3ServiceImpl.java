/*
 * Builds a structured description of a budget template's dimensions and members, split into page
 * dimensions, hidden dimensions and, for each data area, row, column and area-hidden dimensions,
 * each labelled with the dimension's short description. result logs the input, delegates to
 * buildTemplateDataMap and wraps the structure with EpmActionUtils. buildTemplateDataMap chooses
 * the source: a template-matching text, an explicit template id, or the page id of an open report.
 * dealFromChat works from the stored template alone and fills a missing page entity from report
 * process records. dealFromReport reads the open report view and applies its variable values and
 * current selections. Both paths split each area's members with the same row/column/hidden
 * routing.
 */
package kd.epm.eb.ai.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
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
import kd.epm.eb.ai.vo.reportstructure.rs.Col;
import kd.epm.eb.ai.vo.reportstructure.rs.DataAreaItem;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.Hide;
import kd.epm.eb.ai.vo.reportstructure.rs.HideArea;
import kd.epm.eb.ai.vo.reportstructure.rs.OtherTemplateItem;
import kd.epm.eb.ai.vo.reportstructure.rs.Page;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;
import kd.epm.eb.ai.vo.reportstructure.rs.Row;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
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
 * V3版: 获取模板数据结构，包含成员展开、维度简称
 */
public class TemplateV3ServiceImpl {
    /**
     * Only written to when ReportEditHelper construction fails in dealFromReport; the original
     * exception is logged before it is replaced by a user-facing business exception.
     */
    private static final Log logger = LogFactory.getLog(TemplateV3ServiceImpl.class);

    /**
     * Passed as the action name to the input logging, to the error log and to
     * EpmActionUtils.createResultMap.
     */
    public static final String TEMPLATE_TOOL_V3_ACTION = "TEMPLATE_TOOL_V3_ACTION";
    /**
     * Input key read by buildTemplateDataMap; it is only consulted when MATCH_TEMPLATE is absent.
     */
    public static final String TEMPLATE_ID = "TEMPLATE_ID";
    /**
     * Input key checked first by buildTemplateDataMap. Its value is the text handed to
     * TemplateV2ServiceImpl.matchTemplateList.
     */
    public static final String MATCH_TEMPLATE = "MATCH_TEMPLATE";

    /**
     * The input is logged through a supplier, so the JSON string is produced by the logging helper
     * rather than eagerly here. Exceptions from the build step are not caught and propagate to the
     * caller.
     */
    public Map<String, Object> result(Map<String, String> inputParamMap) {
        EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_V3_ACTION, "inputParamMap", () -> JsonUtils.getJsonString(inputParamMap));
        ReportStructureRs reportStructureRs = buildTemplateDataMap(inputParamMap);
        return EpmActionUtils.createResultMap(TEMPLATE_TOOL_V3_ACTION, reportStructureRs);
    }

    /**
     * 构造模板数据结构
     */
    public <T> ReportStructureRs buildTemplateDataMap(Map<String, T> inputParamMap) {
        // The branch is chosen by key presence, not by value. A map holding both MATCH_TEMPLATE
        // and TEMPLATE_ID always takes the match path, even when the match value is blank.
        if (inputParamMap.containsKey(MATCH_TEMPLATE)) {
            DynamicObjectCollection dynamicObjectCollection = TemplateV2ServiceImpl.matchTemplateList(Convert.toStr(inputParamMap.get(MATCH_TEMPLATE)));
            // No matching template gives an empty structure instead of an exception, unlike the
            // explicit-id path, which throws on a blank id.
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                return new ReportStructureRs();
            }
            // Only the first match is expanded into a full structure; the remaining matches are
            // listed as summary items below.
            ReportStructureRs reportStructureRs = dealFromChat(dynamicObjectCollection.get(0).getString("id"));
            int listSize;
            // With 3 matches, index 0 becomes the structure and indexes 1 and 2 become two
            // OtherTemplateItem entries. With exactly one match, setOtherTemplate is never called,
            // so the field keeps its default.
            if (dynamicObjectCollection.size() > 1) {
                listSize = dynamicObjectCollection.size();
                List<OtherTemplateItem> otherTemplateList = new ArrayList<>(listSize - 1);

                for(int i = 1; i < listSize; ++i) {
                    DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                    OtherTemplateItem item = new OtherTemplateItem().setTemplateId(dynamicObject.getString("id")).setTemplateName(dynamicObject.getString("name")).setTemplateNumber(dynamicObject.getString("number")).setModelName(dynamicObject.getString("modelName")).setModelNumber(dynamicObject.getString("modelNumber"));
                    otherTemplateList.add(item);
                }

                // 设置其他模板
                reportStructureRs.setOtherTemplate(otherTemplateList);
            }
            return reportStructureRs;
        }else if (inputParamMap.containsKey(TEMPLATE_ID)) {
            // A blank or missing value is rejected inside dealFromChat with the "no template
            // specified" business exception.
            return dealFromChat(Convert.toStr(inputParamMap.get(TEMPLATE_ID)));
        }else {
            // Fallback when neither key is present: the open report's page id is read from the
            // parameters, and a blank result is rejected by dealFromReport.
            String pageIdString = GptActionUtils.getPageIdString(inputParamMap);
            return dealFromReport(pageIdString);
        }
    }

    /**
     * 从模板id获取数据结构
     * @param templateIdString 模板id
     * @return 数据结构
     */
    public static ReportStructureRs dealFromChat(String templateIdString) {
        // Validates the id before any lookup. The template model is then resolved without report
        // variable values, and its members are routed into page, hidden and per-area
        // row/column/hidden groups.
        if (StringUtils.isBlank(templateIdString)) {
            throw new KDBizException(ResManager.loadResFormat("未指定模板，请检查。", "TemplateToolAction_4", "epm-eb-ai"));
        }
        // 获取模板模型
        Pair<ITemplateModel, String> templateModelPair = TemplateModelHelper.getTemplateModel(templateIdString);
        // A blank right-hand value of the pair is treated as "template not found"; only after this
        // check is the left-hand model used.
        if (StringUtils.isBlank(templateModelPair.getRight())) {
            throw new KDBizException(ResManager.loadResFormat("指定模板不存在，请检查。", "TemplateToolAction_5", "epm-eb-ai"));
        }
        ITemplateModel templateModel = templateModelPair.getLeft();
        // The three nulls mean no report variable values or current system-variable selections are
        // applied, unlike dealFromReport, which passes the values read from the open report.
        TemplateMemberModel templateMemberModel = templateModel.retrieveQuoteMembersWithChildrenByArea(templateModel.getModelId(), MemberPropCacheService.getOrCreate(templateModel.getModelId()), null, null, null);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // 维度成员数据
        Map<String, Set<String>> pageMemberMap = templateMemberModel.getPageMember();
        Map<String, Set<String>> viewMemberMap = templateMemberModel.getViewMember();
        List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = templateMemberModel.getAreaMemberRelList();
        // 获取指定实体成员
        Set<String> assignEntityMemberSet = getAssignEntityMemberSet(modelCacheHelper, pageMemberMap, templateModel.getTemplateIdLong(), templateModel.getDatasetIdLong());
        if (CollectionUtils.isNotEmpty(assignEntityMemberSet)) {
            // This writes into the map obtained from getPageMember(). The same map is the source
            // of system-dimension members appended to data areas further down.
            pageMemberMap.put(SysDimensionEnum.Entity.getNumber(), assignEntityMemberSet);
        }
        // 各维度下的变量及其成员
        Map<String, Map<String, Set<String>>> dimVarAndMemberMap = Collections.emptyMap();
        Set<String> varDimSet = templateMemberModel.getVarDimSet();
        if (CollectionUtils.isNotEmpty(varDimSet)) {
            dimVarAndMemberMap = TemplateV2ServiceImpl.getDimVarAndMemberMap(modelCacheHelper, varDimSet);
        }
        // 模板基础信息
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        Dataset dataSet = modelCacheHelper.getDataSet(bgTemplate.getDatasetID());
        // 简称数据信息
        QFilter[] filterArray = new QFilter("model", "=", templateModel.getModelId()).toArray();
        DynamicObjectCollection dimensionDynamicObjectCollection = QueryServiceHelper.query("epm_dimension", "number,description", filterArray);
        // Dimensions with a blank description are left out of the map. If two rows share a
        // dimension number, the first description wins instead of toMap throwing on the duplicate
        // key.
        Map<String, String> dimensionNumberAndDescriptionMap = dimensionDynamicObjectCollection.stream().filter(item -> StringUtils.isNotBlank(item.getString("description")))
                .collect(Collectors.toMap(item -> item.getString("number"), item -> item.getString("description"), (oldValue, newValue) -> oldValue));
        // 构造数据结构
        ReportStructureRs reportStructureRs = new ReportStructureRs();
        reportStructureRs.setTemplateId(ObjUtils.getString(bgTemplate.getId()));
        reportStructureRs.setTemplateName(bgTemplate.getName());
        reportStructureRs.setTemplateNumber(bgTemplate.getNumber());
        reportStructureRs.setModelId(ObjUtils.getString(modelCacheHelper.getModelobj().getId()));
        reportStructureRs.setModelNumber(modelCacheHelper.getModelobj().getNumber());
        reportStructureRs.setModelName(modelCacheHelper.getModelobj().getName());
        reportStructureRs.setDatasetNumber(dataSet.getNumber());
        // 中间构造Map结构
        Map<String, DimsItem> pageDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, templateMemberModel.getPageMember(), dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
        reportStructureRs.setPage(new Page().setDims(new ArrayList<>(pageDimObjectMap.values())));
        Map<String, DimsItem> hideDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, viewMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
        reportStructureRs.setHide(new Hide().setDims(new ArrayList<>(hideDimObjectMap.values())));
        // One DataAreaItem is added per AreaMemberRel before it is filled, so the output list
        // keeps the order of areaMemberRelList.
        List<DataAreaItem> dataAreaList = new ArrayList<>(8);
        reportStructureRs.setDataArea(dataAreaList);
        if (CollectionUtils.isNotEmpty(areaMemberRelList)) {
            Iterator<TemplateMemberModel.AreaMemberRel> areaMemberRelIterator = areaMemberRelList.iterator();

            while(areaMemberRelIterator.hasNext()) {
                TemplateMemberModel.AreaMemberRel areaMemberRel = areaMemberRelIterator.next();
                DataAreaItem dataAreaItem = new DataAreaItem();
                dataAreaList.add(dataAreaItem);
                Map<String, Set<String>> rowColMemberMap = areaMemberRel.getRowColMember();
                // A null member map becomes an immutable empty map. System-dimension appending
                // lives in the else branch because it must write into the area's own mutable map.
                if (rowColMemberMap == null) {
                    rowColMemberMap = Collections.emptyMap();
                } else {
                    // 追加系统维度：取页面维度的成员
                    Set<String> sysDimSet = areaMemberRel.getSysDimSet();
                    if (CollectionUtils.isNotEmpty(sysDimSet)) {
                        Iterator<String> sysDimIterator = sysDimSet.iterator();

                        while(sysDimIterator.hasNext()) {
                            String sysDim = sysDimIterator.next();
                            Set<String> memberSet = pageMemberMap.get(sysDim);
                            if (CollectionUtils.isNotEmpty(memberSet)) {
                                rowColMemberMap.computeIfAbsent(sysDim, (key) -> {
                                    return new HashSet<>(16);
                                }).addAll(memberSet);
                            }
                        }
                    }
                }

                // Relation dimensions are copied into HashSets for the contains checks in the
                // routing loop; empty sets stand in when the area has none.
                Set<String> rowMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getRowMemberRelDims())) {
                    rowMemberRelDimStringSet = new HashSet<>(areaMemberRel.getRowMemberRelDims());
                }

                Set<String> colMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getColMemberRelDims())) {
                    colMemberRelDimStringSet = new HashSet<>(areaMemberRel.getColMemberRelDims());
                }

                Map<String, Set<String>> rowMemberMap = Maps.newHashMapWithExpectedSize(rowMemberRelDimStringSet.size());
                Iterator<String> rowDimIterator = rowMemberRelDimStringSet.iterator();

                // Seeding every relation dimension with null makes it appear in the output even
                // when rowColMemberMap has no members for it. For example, row dims {Account} with
                // no Account entry yield rowMemberMap {Account=null}.
                while(rowDimIterator.hasNext()) {
                    String dimString = rowDimIterator.next();
                    rowMemberMap.put(dimString, null);
                }

                Map<String, Set<String>> colMemberMap = Maps.newHashMapWithExpectedSize(colMemberRelDimStringSet.size());
                Iterator<String> colDimIterator = colMemberRelDimStringSet.iterator();

                // Same seeding for column relation dimensions.
                while(colDimIterator.hasNext()) {
                    String dimString = colDimIterator.next();
                    colMemberMap.put(dimString, null);
                }

                // Capacity estimate for dimensions that are neither row nor column; it is clamped
                // at zero because relation dims may be missing from rowColMemberMap.
                Map<String, Set<String>> areaHideMemberMap = Maps.newHashMapWithExpectedSize(Math.max(rowColMemberMap.size() - rowMemberRelDimStringSet.size() - colMemberRelDimStringSet.size(), 0));
                Iterator<Map.Entry<String, Set<String>>> entryIterator = rowColMemberMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, Set<String>> entry = entryIterator.next();
                    String dimensionNumberString = entry.getKey();
                    // Routing order: a dimension listed as row wins over column, and anything in
                    // neither goes to the area-hidden map. For example, members {Account, Period,
                    // Entity} with row {Account} and column {Period} send Entity to area-hidden.
                    if (rowMemberRelDimStringSet.contains(dimensionNumberString)) {
                        rowMemberMap.put(dimensionNumberString, entry.getValue());
                    } else if (colMemberRelDimStringSet.contains(dimensionNumberString)) {
                        colMemberMap.put(dimensionNumberString, entry.getValue());
                    } else {
                        areaHideMemberMap.put(dimensionNumberString, entry.getValue());
                    }
                }

                // Row, column and area-hidden groups each get their own buildDimObjectListV3 call
                // with the same model cache, business model, descriptions and variable map. The
                // list order follows the returned map's values().
                Map<String, DimsItem> rowDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, rowMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
                dataAreaItem.setRow(new Row().setDims(new ArrayList<>(rowDimObjectMap.values())));
                Map<String, DimsItem> colDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, colMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
                dataAreaItem.setCol(new Col().setDims(new ArrayList<>(colDimObjectMap.values())));
                Map<String, DimsItem> areaHideDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, areaHideMemberMap, dataSet.getBusModelId(), dimensionNumberAndDescriptionMap, null, dimVarAndMemberMap);
                dataAreaItem.setHideArea(new HideArea().setDims(new ArrayList<>(areaHideDimObjectMap.values())));
            }
        }

        return reportStructureRs;
    }

    /**
     * 从预算报表中获取数据
     * @param pageIdString 预算报表页面id
     * @return 数据结构
     */
    public static ReportStructureRs dealFromReport(String pageIdString) {
        // Rejects a blank page id before touching the session. The method then builds the
        // structure from the live report, resolving members with the report's variable values and
        // marking current members.
        if (StringUtils.isBlank(pageIdString)) {
            throw new KDBizException(ResManager.loadResFormat("未获取到打开的报表，请检查。", "TemplateToolAction_1", "epm-eb-ai"));
        }
        // 获取页面视图
        IFormView formView = SessionManager.getCurrent().getView(pageIdString);
        if (formView == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到指定页面：%1。", "TemplateToolAction_2", "epm-eb-ai", pageIdString));
        }
        // 获取报表辅助
        ReportEditHelper reportEditHelper;
        try {
            // Any failure constructing the helper is treated as "not opened in a budget report
            // instance". The cause is only logged, not chained into the thrown exception.
            reportEditHelper = new ReportEditHelper(formView);
        } catch (Exception e) {
            logger.error(TEMPLATE_TOOL_V3_ACTION, e);
            throw new KDBizException(ResManager.loadResFormat("请在预算报表实例界面打开。", "TemplateToolAction_3", "epm-eb-ai"));
        }
        // 获取模板模型
        ITemplateModel templateModel = reportEditHelper.getTemplateModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        AbstractReportPlugin abstractReportPlugin = reportEditHelper.getReportPlugin();
        // The dataset id is taken from the report plugin's template model, while template and
        // model identity come from the helper's template model.
        Long datasetIdLong = abstractReportPlugin.getTemplateModel().getDatasetIdLong();
        Dataset dataSet = modelCacheHelper.getDataSet(datasetIdLong);
        // This business model id is used for every dimension build and current-member step in this
        // path.
        Long busModelLong = modelCacheHelper.getBusModelByDataSet(dataSet.getId());
        // 模板基础信息
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        // 构造数据结构
        ReportStructureRs reportStructureRs = new ReportStructureRs();
        reportStructureRs.setTemplateId(ObjUtils.getString(bgTemplate.getId()));
        reportStructureRs.setTemplateName(bgTemplate.getName());
        reportStructureRs.setTemplateNumber(bgTemplate.getNumber());
        reportStructureRs.setModelId(ObjUtils.getString(modelCacheHelper.getModelobj().getId()));
        reportStructureRs.setModelNumber(modelCacheHelper.getModelobj().getNumber());
        reportStructureRs.setModelName(modelCacheHelper.getModelobj().getName());
        reportStructureRs.setDatasetNumber(dataSet.getNumber());
        // 构造模板变量成员
        Map<String, String> sysVarValueMap = Collections.emptyMap();
        Map<String, Long> sysVarViewMap = Collections.emptyMap();
        Map<String, Long> tempSysVarViewMap = Collections.emptyMap();
        List<String> sysCurVarDimStringList = abstractReportPlugin.getTemplateModel().getSysCurVarDims();
        if (CollectionUtils.isNotEmpty(sysCurVarDimStringList)) {
            sysVarValueMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            sysVarViewMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            tempSysVarViewMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            Map<String, List<MemberCondition>> selectedMap = abstractReportPlugin.getSysCurVarMemberCache();
            Iterator<String> sysCurVarDimIterator = sysCurVarDimStringList.iterator();

            while(sysCurVarDimIterator.hasNext()) {
                String dimensionNumberString = sysCurVarDimIterator.next();
                // Dimensions with no selected conditions are skipped, so they get no entry in any
                // of the three maps.
                List<MemberCondition> memberConditionList = selectedMap.get(dimensionNumberString);
                if (!CollectionUtils.isEmpty(memberConditionList)) {
                    Long viewIdLong = Convert.toLong(memberConditionList.get(0).getViewId());
                    // tempSysVarViewMap records the view of the first condition whenever anything
                    // is selected, and the first occurrence wins if a dimension is listed twice.
                    // The value and view maps below are filled only for a single selection.
                    tempSysVarViewMap.computeIfAbsent(dimensionNumberString, (key) -> {
                        return viewIdLong;
                    });
                    // 仅选中单个成员时作为当前值
                    if (memberConditionList.size() == 1) {
                        sysVarValueMap.put(dimensionNumberString, memberConditionList.get(0).getNumber());
                        sysVarViewMap.put(dimensionNumberString, viewIdLong);
                    }
                }
            }
        }
        // 获取维度编码到F7标识的映射
        Map<String, String> dimensionNumberAndF7KeyMap = TemplateToolAction.getDimensionNumberAndF7KeyMap(abstractReportPlugin.getPageCache().get("f7_mapping_cache"));
        // 变量
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(abstractReportPlugin.getProcessType(), templateModel.getModelId(), abstractReportPlugin.getTaskProcessId(), "1");
        // Unlike dealFromChat, members are resolved with the process variable values and the
        // single-member system-variable selections gathered above.
        TemplateMemberModel templateMemberModel = templateModel.retrieveQuoteMembersWithChildrenByArea(templateModel.getModelId(), MemberPropCacheService.getOrCreate(templateModel.getModelId()), varValueMap, sysVarValueMap, sysVarViewMap);
        // 简称数据信息
        QFilter[] filterArray = new QFilter("model", "=", templateModel.getModelId()).toArray();
        DynamicObjectCollection dimensionDynamicObjectCollection = QueryServiceHelper.query("epm_dimension", "number,description", filterArray);
        Map<String, String> dimensionNumberAndDescriptionMap = dimensionDynamicObjectCollection.stream().filter(item -> StringUtils.isNotBlank(item.getString("description")))
                .collect(Collectors.toMap(item -> item.getString("number"), item -> item.getString("description"), (oldValue, newValue) -> oldValue));
        // 中间构造Map结构
        Map<String, DimsItem> pageDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, templateMemberModel.getPageMember(), busModelLong, dimensionNumberAndDescriptionMap, Sets.newHashSet(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber()), null);
        if (MapUtils.isNotEmpty(pageDimObjectMap)) {
            TemplateToolAction.setCurrentMemberV3(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, pageDimObjectMap);
        }
        reportStructureRs.setPage(new Page().setDims(new ArrayList<>(pageDimObjectMap.values())));
        Map<String, Set<String>> viewMemberMap = templateMemberModel.getViewMember();
        // When there are view members, the hidden-dimension build gets the view map's own key set
        // as its fifth argument; otherwise it gets an empty set.
        Set<String> viewDimStringSet = Collections.emptySet();
        if (MapUtils.isNotEmpty(viewMemberMap)) {
            viewDimStringSet = viewMemberMap.keySet();
        }
        Map<String, DimsItem> hideDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, viewMemberMap, busModelLong, dimensionNumberAndDescriptionMap, viewDimStringSet, null);
        if (MapUtils.isNotEmpty(hideDimObjectMap)) {
            TemplateToolAction.setCurrentMemberV3(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, hideDimObjectMap);
        }
        reportStructureRs.setHide(new Hide().setDims(new ArrayList<>(hideDimObjectMap.values())));
        List<DataAreaItem> dataAreaList = new ArrayList<>(8);
        reportStructureRs.setDataArea(dataAreaList);
        List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = templateMemberModel.getAreaMemberRelList();
        if (CollectionUtils.isNotEmpty(areaMemberRelList)) {
            for(Iterator<TemplateMemberModel.AreaMemberRel> areaMemberRelIterator = areaMemberRelList.iterator(); areaMemberRelIterator.hasNext(); ) {
                TemplateMemberModel.AreaMemberRel areaMemberRel = areaMemberRelIterator.next();
                DataAreaItem dataAreaItem = new DataAreaItem();
                dataAreaList.add(dataAreaItem);
                Map<String, Set<String>> rowColMemberMap = areaMemberRel.getRowColMember();
                // In this path system dimensions are not appended from the page members, unlike
                // dealFromChat.
                if (rowColMemberMap == null) {
                    rowColMemberMap = Collections.emptyMap();
                }

                Set<String> rowMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getRowMemberRelDims())) {
                    rowMemberRelDimStringSet = new HashSet<>(areaMemberRel.getRowMemberRelDims());
                }

                Set<String> colMemberRelDimStringSet = Collections.emptySet();
                if (CollectionUtils.isNotEmpty(areaMemberRel.getColMemberRelDims())) {
                    colMemberRelDimStringSet = new HashSet<>(areaMemberRel.getColMemberRelDims());
                }

                Map<String, Set<String>> rowMemberMap = Maps.newHashMapWithExpectedSize(rowMemberRelDimStringSet.size());
                Iterator<String> rowDimIterator = rowMemberRelDimStringSet.iterator();

                while(rowDimIterator.hasNext()) {
                    String dimString = rowDimIterator.next();
                    rowMemberMap.put(dimString, null);
                }

                Map<String, Set<String>> colMemberMap = Maps.newHashMapWithExpectedSize(colMemberRelDimStringSet.size());
                Iterator<String> colDimIterator = colMemberRelDimStringSet.iterator();

                while(colDimIterator.hasNext()) {
                    String dimString = colDimIterator.next();
                    colMemberMap.put(dimString, null);
                }

                Map<String, Set<String>> areaHideMemberMap = Maps.newHashMapWithExpectedSize(Math.max(rowColMemberMap.size() - rowMemberRelDimStringSet.size() - colMemberRelDimStringSet.size(), 0));
                Iterator<Map.Entry<String, Set<String>>> entryIterator = rowColMemberMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, Set<String>> entry = entryIterator.next();
                    String dimensionNumberString = entry.getKey();
                    if (rowMemberRelDimStringSet.contains(dimensionNumberString)) {
                        rowMemberMap.put(dimensionNumberString, entry.getValue());
                    } else if (colMemberRelDimStringSet.contains(dimensionNumberString)) {
                        colMemberMap.put(dimensionNumberString, entry.getValue());
                    } else {
                        areaHideMemberMap.put(dimensionNumberString, entry.getValue());
                    }
                }

                // Row and column dimensions get system-variable member lists and current values
                // from the selection maps. Area-hidden dimensions instead get current members from
                // the report, like page and hidden dimensions.
                Map<String, DimsItem> rowDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, rowMemberMap, busModelLong, dimensionNumberAndDescriptionMap, null, null);
                if (MapUtils.isNotEmpty(rowDimObjectMap)) {
                    TemplateToolAction.setSysCurVarMembersV3(modelCacheHelper, tempSysVarViewMap, sysCurVarDimStringList, rowDimObjectMap);
                    TemplateToolAction.setSysCurVarCurrentMemberV3(modelCacheHelper, sysVarValueMap, sysVarViewMap, rowDimObjectMap);
                }

                dataAreaItem.setRow(new Row().setDims(new ArrayList<>(rowDimObjectMap.values())));
                Map<String, DimsItem> colDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, colMemberMap, busModelLong, dimensionNumberAndDescriptionMap, null, null);
                if (MapUtils.isNotEmpty(colDimObjectMap)) {
                    TemplateToolAction.setSysCurVarMembersV3(modelCacheHelper, tempSysVarViewMap, sysCurVarDimStringList, colDimObjectMap);
                    TemplateToolAction.setSysCurVarCurrentMemberV3(modelCacheHelper, sysVarValueMap, sysVarViewMap, colDimObjectMap);
                }

                dataAreaItem.setCol(new Col().setDims(new ArrayList<>(colDimObjectMap.values())));
                Map<String, DimsItem> areaHideDimObjectMap = TemplateToolAction.buildDimObjectListV3(modelCacheHelper, areaHideMemberMap, busModelLong, dimensionNumberAndDescriptionMap, null, null);
                if (MapUtils.isNotEmpty(areaHideDimObjectMap)) {
                    TemplateToolAction.setCurrentMemberV3(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, areaHideDimObjectMap);
                }

                dataAreaItem.setHideArea(new HideArea().setDims(new ArrayList<>(areaHideDimObjectMap.values())));
            }
        }

        return reportStructureRs;
    }

    /**
     * 获取指定实体成员：页面维度未设置实体时，取该模板报表流程中的实体成员
     */
    public static Set<String> getAssignEntityMemberSet(IModelCacheHelper modelCacheHelper, Map<String, Set<String>> pageMemberMap, Long templateIdLong, Long datasetIdLong) {
        if (MapUtils.isEmpty(pageMemberMap)) {
            return Collections.emptySet();
        } else {
            Set<String> entityMemberNumberStringSet = pageMemberMap.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isNotEmpty(entityMemberNumberStringSet)) {
                return Collections.emptySet();
            } else {
                Set<Long> entityLongSet = new HashSet<>(16);

                // Both values are bound as query parameters; distinct keeps repeated entity ids
                // per template to one row.
                DataSet dataSet = DB.queryDataSet("getReportVersionAndDataTypePair", BgBaseConstant.epm,
                        "select distinct fentity from t_eb_reportprocess where fmodel = ? and ftemplate = ?",
                        new Object[] { modelCacheHelper.getModelobj().getId(), templateIdLong });

                // Manual equivalent of try-with-resources: the DataSet is closed on every exit. A
                // close failure after an earlier error is attached as suppressed, so the original
                // throwable is rethrown.
                Throwable primaryThrowable = null;
                try {
                    while (dataSet.hasNext()) {
                        kd.bos.algo.Row row = dataSet.next();
                        // Null rows are skipped rather than failing the scan.
                        if (row != null) {
                            entityLongSet.add(row.getLong("fentity"));
                        }
                    }
                } catch (Throwable throwable) {
                    primaryThrowable = throwable;
                    throw throwable;
                } finally {
                    if (dataSet != null) {
                        if (primaryThrowable != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable closeThrowable) {
                                primaryThrowable.addSuppressed(closeThrowable);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }

                if (CollectionUtils.isEmpty(entityLongSet)) {
                    return Collections.emptySet();
                } else {
                    // Entity ids are resolved in any view under the business model of the
                    // template's dataset. Ids missing from the cache return null and are dropped,
                    // so the result can be empty even when process rows exist.
                    Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetIdLong);
                    Set<String> entityNumberSet = new HashSet<>(16);
                    Iterator<Long> entityIdIterator = entityLongSet.iterator();

                    while(entityIdIterator.hasNext()) {
                        Long memberIdLong = entityIdIterator.next();
                        Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, SysDimensionEnum.Entity.getNumber(), memberIdLong);
                        if (member != null) {
                            entityNumberSet.addAll(member.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                        }
                    }

                    return entityNumberSet;
                }
            }
        }
    }
}
