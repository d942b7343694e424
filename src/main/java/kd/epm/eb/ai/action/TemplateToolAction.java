/*
 * Builds a JSON description of an open budget report for a GPT action: it resolves the page's form
 * view, report template model and model cache, then lists every dimension referenced in the
 * hidden, page and row/column areas with its candidate members and the member currently selected.
 * buildTemplateDataMap drives the flow. It first reads the system-current-member conditions and
 * the dimension-to-F7 mapping from the report plugin, then builds one map per area with
 * buildDimObjectList, then fills current members, and finally serialises the result into a single
 * "result" entry. Member lists come from buildMemberObjectList, which pairs cached member data
 * with descriptions queried by id. The V2 and V3 builders reuse the same lookups, and V3 fills
 * typed DimsItem and MembersItem objects instead of maps. The static helpers keep no state between
 * calls; every input is passed in.
 */
package kd.epm.eb.ai.action;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.utils.GptActionUtils;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.MembersItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportEditHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * GPT action entry point whose only instance method delegates to the static builder. It has no
 * instance fields, so serialising it carries no state.
 */
public class TemplateToolAction implements IGPTAction, Serializable {

    /**
     * Used only when the report helper cannot be built for the requested page.
     */
    private static final Log logger = LogFactory.getLog(TemplateToolAction.class);

    /**
     * 配置的action
     */
    public static final String TEMPLATE_TOOL_ACTION = "TEMPLATE_TOOL_ACTION";

    public TemplateToolAction() {
    }

    /**
     * The action name is not consulted. The page id is read from the input parameters, and the
     * built map is converted into the string map the GPT framework expects.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParamMap) {
        // 日志
        EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_ACTION, "inputParamMap", () -> JsonUtils.getJsonString(inputParamMap));
        // 首先获取贴片的目标页面id
        return GptActionUtils.getStringResultMap(buildTemplateDataMap(GptActionUtils.getPageIdString(inputParamMap)));
    }

    /**
     * Preconditions are checked in order. A blank page id, a page id with no view in the current
     * session, or a view that ReportEditHelper cannot wrap each ends in a KDBizException. On
     * success it returns a one-entry map whose "result" value is the JSON of templateName,
     * templateNumber, modelNumber, datasetNumber and the dims list.
     */
    public static Map<String, Object> buildTemplateDataMap(String pageIdString) {
        // 日志
        EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_ACTION, "pageIdString", () -> pageIdString);
        // Blank or null ids stop here, before the session lookup.
        if (StringUtils.isBlank(pageIdString)) {
            throw new KDBizException(ResManager.loadResFormat("未获取到打开的报表，请检查。", "TemplateToolAction_1", "epm-eb-ai"));
        }
        // Only views registered in the current session can be found, so the page must be open for
        // the calling user.
        IFormView formView = SessionManager.getCurrent().getView(pageIdString);
        if (formView == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到指定页面：%1。", "TemplateToolAction_2", "epm-eb-ai", pageIdString));
        }
        // 报表助手
        ReportEditHelper reportEditHelper;
        // Any exception from the helper constructor is treated as "this is not a budget report
        // instance page". The original exception is logged before the business exception replaces
        // it.
        try {
            reportEditHelper = new ReportEditHelper(formView);
        } catch (Exception e) {
            logger.error(TEMPLATE_TOOL_ACTION, e);
            throw new KDBizException(ResManager.loadResFormat("请在预算报表实例界面打开。", "TemplateToolAction_3", "epm-eb-ai"));
        }

        // 报表模型
        ITemplateModel templateModel = reportEditHelper.getTemplateModel();
        // 缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        // 报表插件
        AbstractReportPlugin abstractReportPlugin = reportEditHelper.getReportPlugin();
        // 数据集id
        Long datasetIdLong = abstractReportPlugin.getTemplateModel().getDatasetIdLong();
        // 数据集缓存
        Dataset dataSet = modelCacheHelper.getDataSet(datasetIdLong);
        // 业务模型id
        Long busModelLong = modelCacheHelper.getBusModelByDataSet(dataSet.getId());
        // 报表模板
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        // 返回对象
        Map<String, Object> resultMap = new LinkedHashMap<>(5);
        // 组装报表信息
        resultMap.put("templateName", bgTemplate.getName());
        // resultMap is a LinkedHashMap, so the JSON keys keep this insertion order, with "dims"
        // last.
        resultMap.put("templateNumber", bgTemplate.getNumber());
        resultMap.put("modelNumber", modelCacheHelper.getModelobj().getNumber());
        resultMap.put("datasetNumber", dataSet.getNumber());

        // 获取行列区的系统当前成员维
        // 记录系统当前成员维的维度和成员
        Map<String, String> sysVarValueMap = Collections.emptyMap();
        // 记录系统当前成员维的视图
        Map<String, Long> sysVarViewMap = Collections.emptyMap();
        // 用于构建行列区的系统当前成员维视图，任意值，用于展開行列区的系统当前成员维
        Map<String, Long> tempSysVarViewMap = Collections.emptyMap();
        // 行列区设置了系统当前维度
        List<String> sysCurVarDimStringList = abstractReportPlugin.getTemplateModel().getSysCurVarDims();
        // The three maps are written only inside this branch. Without system-current dimensions
        // they stay immutable empty maps, and the later readers only read them:
        // setSysCurVarMembers returns early and setSysCurVarCurrentMember skips empty input.
        if (CollectionUtils.isNotEmpty(sysCurVarDimStringList)) {
            // 记录系统当前成员维的维度和成员
            sysVarValueMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            // 记录系统当前成员维的视图
            sysVarViewMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());
            // 用于构建行列区的系统当前成员维视图，任意值，用于展開行列区的系统当前成员维
            tempSysVarViewMap = Maps.newHashMapWithExpectedSize(sysCurVarDimStringList.size());

            // 获取报表插件缓存的系统当前 缓存情形
            Map<String, List<MemberCondition>> selectedMap = abstractReportPlugin.getSysCurVarMemberCache();
            // Dimensions without conditions are skipped entirely. Each remaining dimension gets a
            // view in tempSysVarViewMap, taken from its first condition, so its whole tree can be
            // expanded later. A current value is recorded only when exactly one condition exists.
            // For example, [A in view 10] fills all three maps, while [A, B in view 10] fills only
            // tempSysVarViewMap with 10.
            for (String dimensionNumberString : sysCurVarDimStringList) {
                List<MemberCondition> memberConditionList = selectedMap.get(dimensionNumberString);
                if (CollectionUtils.isEmpty(memberConditionList)) {
                    continue;
                }
                Long viewIdLong = Convert.toLong(memberConditionList.get(0).getViewId());
                // If the same dimension appears twice in the list, computeIfAbsent keeps the view
                // from its first occurrence.
                tempSysVarViewMap.computeIfAbsent(dimensionNumberString, item -> viewIdLong);
                // Several conditions mean there is no single current member, so the value and view
                // maps stay unset for this dimension.
                if (memberConditionList.size() != 1) {
                    continue;
                }
                sysVarValueMap.put(dimensionNumberString, memberConditionList.get(0).getNumber());
                sysVarViewMap.put(dimensionNumberString, viewIdLong);
            }
        }
        // 当前成员维度编码和F7控件编码的映射
        Map<String, String> dimensionNumberAndF7KeyMap = getDimensionNumberAndF7KeyMap(abstractReportPlugin.getPageCache().get("f7_mapping_cache"));
        // 日志
        EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_ACTION, "dimensionNumberAndF7KeyMap", () -> JsonUtils.getJsonString(dimensionNumberAndF7KeyMap));
        // 获取变量记录
        Map<String, Map<String, String>> varValueMap = ReportVarUtil
                .getVarValues(abstractReportPlugin.getProcessType(), templateModel.getModelId(), abstractReportPlugin.getTaskProcessId(), "1");

        // 日志
        EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_ACTION, "varValueMap", () -> JsonUtils.getJsonString(varValueMap));

        // 获取模板内引用的成员,维度和视图
        TemplateMemberModel templateMemberModel = templateModel
                .retrieveQuoteMembersWithChildrenByArea(templateModel.getModelId(),
                        MemberPropCacheService.getOrCreate(templateModel.getModelId()), varValueMap, sysVarValueMap, sysVarViewMap);
        // 维度过滤条件
        QFilter[] filterArray = new QFilter("model", "=", templateModel.getModelId()).toArray();
        // 维度编码和描述
        DynamicObjectCollection dimensionDynamicObjectCollection = QueryServiceHelper.query("epm_dimension", "number,description", filterArray);
        // 维度编码和描述
        Map<String, String> dimensionNumberAndDescriptionMap = dimensionDynamicObjectCollection.stream().collect(
            Collectors.toMap(item -> item.getString("number"), item -> item.getString("description"), (v1, v2) -> v1));

        // 返回对象
        List<Map<String, Object>> dimObjectList = new ArrayList<>(16);
        // The list is put into resultMap before it is filled. The map holds the same reference, so
        // the later addAll calls still reach the JSON produced at the end.
        resultMap.put("dims", dimObjectList);

        // 构建隐藏维的数据
        Map<String, Map<String, Object>> hideDimObjectMap =
                buildDimObjectList(modelCacheHelper, templateMemberModel.getViewMember(), busModelLong, "HIDE", dimensionNumberAndDescriptionMap);
        // Hidden-area dimensions are tagged "HIDE", excluding the budget period. Their current
        // members come from the F7 controls through setCurrentMember, and they are appended to
        // dims first.
        if (MapUtils.isNotEmpty(hideDimObjectMap)) {
            // 日志
            EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_ACTION, "hideDimObjectMap", () -> JsonUtils.getJsonString(hideDimObjectMap));
            // 设置当前维的成员
            setCurrentMember(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, hideDimObjectMap);
            // Dims are ordered hidden, then page, then row/column. Within one area the order
            // follows HashMap iteration over dimension numbers.
            dimObjectList.addAll(hideDimObjectMap.values());
        }

        // 构建页面维的数据
        Map<String, Map<String, Object>> pageDimObjectMap =
                buildDimObjectList(modelCacheHelper, templateMemberModel.getPageMember(), busModelLong, "PAGE", dimensionNumberAndDescriptionMap);
        // Page-area dimensions follow the same steps as the hidden area, tagged "PAGE", and are
        // appended after them.
        if (MapUtils.isNotEmpty(pageDimObjectMap)) {
            // 日志
            EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_ACTION, "pageDimObjectMap", () -> JsonUtils.getJsonString(pageDimObjectMap));
            // 设置当前维的成员
            setCurrentMember(modelCacheHelper, abstractReportPlugin, busModelLong, dimensionNumberAndF7KeyMap, pageDimObjectMap);
            dimObjectList.addAll(pageDimObjectMap.values());
        }

        // 构建行列区维的数据
        Map<String, Map<String, Object>> rowOrColDimObjectMap =
                buildDimObjectList(modelCacheHelper, templateMemberModel.getRowColMember(), busModelLong, "ROW_OR_COL", dimensionNumberAndDescriptionMap);
        // For row/column dimensions that use system-current members, the members built from the
        // template are replaced by the whole tree of the chosen view. Only after that is the
        // single current value written. Reversing the two calls does not matter for the current
        // fields, but both must run before the values are appended.
        if (MapUtils.isNotEmpty(rowOrColDimObjectMap)) {
            // 日志
            EpmLogUtils
                    .logWhenEnable(TEMPLATE_TOOL_ACTION, "rowOrColDimObjectMap", () -> JsonUtils.getJsonString(rowOrColDimObjectMap));
            // 设置系统当前维的全部成员
            setSysCurVarMembers(modelCacheHelper, tempSysVarViewMap, sysCurVarDimStringList, rowOrColDimObjectMap);
            // 设置系统当前维的当前成员
            setSysCurVarCurrentMember(modelCacheHelper, sysVarValueMap, sysVarViewMap, rowOrColDimObjectMap);
            // Row/column dimensions are appended last.
            dimObjectList.addAll(rowOrColDimObjectMap.values());
        }

        // The whole report description travels as one JSON string under the key "result".
        Map<String, Object> resultObjectMap = Maps.newHashMapWithExpectedSize(1);
        resultObjectMap.put("result", JsonUtils.getJsonString(resultMap));
        // 日志
        EpmLogUtils.logWhenEnable(TEMPLATE_TOOL_ACTION, "resultObjectMap", () -> JsonUtils.getJsonString(resultObjectMap));

        return resultObjectMap;
    }

    /**
     * For each dimension that has exactly one system-current value, this looks the member up in
     * the view recorded with it and writes the current number, name and simple name. Dimensions
     * absent from the row/column map, or values not found in that view, are skipped and keep the
     * blank defaults.
     */
    public static void setSysCurVarCurrentMember(IModelCacheHelper modelCacheHelper, Map<String, String> sysVarValueMap,
            Map<String, Long> sysVarViewMap, Map<String, Map<String, Object>> rowOrColDimObjectMap) {
        if (MapUtils.isNotEmpty(sysVarValueMap)) {
            for (Map.Entry<String, String> entry : sysVarValueMap.entrySet()) {
                Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                Map<String, Object> dimObject = rowOrColDimObjectMap.get(dimension.getNumber());
                if (dimObject == null) {
                    continue;
                }
                // sysVarValueMap and sysVarViewMap are filled together in the caller, so every
                // value key here also has a view id.
                Member member = dimension.getMember(sysVarViewMap.get(dimension.getNumber()), entry.getValue());
                if (member == null) {
                    continue;
                }
                dimObject.put("currentMemberNumber", member.getNumber());
                dimObject.put("currentMemberName", member.getName());
                dimObject.put("currentMemberSimpleName", member.getSimpleName());
            }
        }
    }

    /**
     * Replaces the "members" list of each system-current dimension present in the row/column map
     * with every member under the root of its view. When no view was recorded, for example a
     * dimension with no conditions, or when the id is zero, the dimension's default view is used
     * instead.
     */
    public static void setSysCurVarMembers(IModelCacheHelper modelCacheHelper, Map<String, Long> tempSysVarViewMap,
            List<String> sysCurVarDimStringList, Map<String, Map<String, Object>> rowOrColDimObjectMap) {
        if (CollectionUtils.isEmpty(sysCurVarDimStringList)) {
            return;
        }
        for (String sysCurVarDimString : sysCurVarDimStringList) {
            Dimension dimension = modelCacheHelper.getDimension(sysCurVarDimString);
            Map<String, Object> dimObject = rowOrColDimObjectMap.get(dimension.getNumber());
            if (dimObject == null) {
                continue;
            }
            Long viewIdLong = tempSysVarViewMap.get(dimension.getNumber());
            if (ObjUtils.nullOrZero(viewIdLong)) {
                viewIdLong = dimension.getDefaultViewId();
            }
            Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewIdLong);
            // This overwrites the list that buildDimObjectList built from the members the template
            // quotes.
            dimObject.put("members", buildMemberObjectList(dimension.getNumber(), rootMember.getAllMembers()));
        }
    }

    /**
     * Objects are keyed by member id, so members sharing an id collapse into one entry and the
     * last one seen wins. The description starts empty and is filled afterwards by setDescription.
     */
    public static Map<Long, Map<String, Object>> getMemberIdAndObjectMap(Collection<Member> allMemberCollection) {
        // 记录成员id和成员map
        Map<Long, Map<String, Object>> memberObjectMap = Maps.newHashMapWithExpectedSize(allMemberCollection.size());
        for (Member member : allMemberCollection) {
            // 构建成员对象
            Map<String, Object> memberObject = Maps.newHashMapWithExpectedSize(4);
            memberObject.put("memberName", member.getName());
            memberObject.put("memberSimpleName", member.getSimpleName());
            memberObject.put("memberNumber", member.getNumber());
            // The placeholder stays when no description is found or the stored one is blank.
            memberObject.put("description", "");
            memberObjectMap.put(member.getId(), memberObject);
        }
        return memberObjectMap;
    }

    /**
     * The member entity to query is chosen from the dimension number through SysDimensionEnum. The
     * collection elements are used directly as values in the "id in" filter, and the query runs in
     * batches of 5000, each adding to the shared result map. Ids with no row are simply absent
     * from the result.
     */
    public static <T> Map<Long, String> getMemberIdAndDescriptionMap(String dimensionNumberString, Collection<T> dataCollection) {
        // 返回的 成员id 描述 map
        Map<Long, String> memberIdAndDescriptionMap = Maps.newHashMapWithExpectedSize(dataCollection.size());
        // 获取到成员
        String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumberString);
        // 分批调用
        BatchUtils.batchConsume(dataCollection, 5000, memberIdLongList -> {
            // 查询条件
            QFilter[] filterArray = new QFilter("id", "in", memberIdLongList).toArray();
            // 查询结果
            DynamicObjectCollection memberDynamicObjectCollection = QueryServiceHelper.query(memberTreemodelByNumber, "id,description", filterArray);
            // An empty batch result adds nothing, and callers keep the empty description they set
            // up front.
            if (CollectionUtils.isNotEmpty(memberDynamicObjectCollection)) {
                for (DynamicObject dynamicObject : memberDynamicObjectCollection) {
                    // 记录成员id 描述
                    memberIdAndDescriptionMap.put(dynamicObject.getLong("id"), dynamicObject.getString("description"));
                }
            }
        });
        return memberIdAndDescriptionMap;
    }

    /**
     * Works for any area map even though the parameter is named for hidden dimensions; the page
     * area uses it too. For each dimension it finds the F7 control bound to that dimension, reads
     * the selected value's "number" from the plugin model, and resolves it under the business
     * model in any view. A missing control, a blank number or an unknown member leaves the blank
     * current fields unchanged.
     */
    public static void setCurrentMember(IModelCacheHelper modelCacheHelper, AbstractReportPlugin abstractReportPlugin, Long busModelLong,
            Map<String, String> dimensionNumberAndF7KeyMap, Map<String, Map<String, Object>> hideDimObjectMap) {
        for (Map.Entry<String, Map<String, Object>> entry : hideDimObjectMap.entrySet()) {
            Map<String, Object> dimObject = entry.getValue();
            // With no F7 mapping at all, nothing is set and every dimension keeps empty current
            // fields.
            if (MapUtils.isNotEmpty(dimensionNumberAndF7KeyMap)) {
                Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                // 维度编码对应的F7
                String f7KeyString = dimensionNumberAndF7KeyMap.get(dimension.getNumber());
                if (StringUtils.isNotBlank(f7KeyString)) {
                    // 成员编码
                    String memberNumberString = (String)abstractReportPlugin.getValue(f7KeyString, "number");
                    if (StringUtils.isNotBlank(memberNumberString)) {
                        Member currentMember = modelCacheHelper.getMemberByAnyView(busModelLong, dimension.getNumber(), memberNumberString);
                        if (currentMember != null) {
                            // 当前成员编码
                            dimObject.put("currentMemberNumber", currentMember.getNumber());
                            // 当前成员名称
                            dimObject.put("currentMemberName", currentMember.getName());
                            // 当前成员简称
                            dimObject.put("currentMemberSimpleName", currentMember.getSimpleName());
                        }
                    }
                }
            }
        }
    }

    /**
     * The page cache stores a serialised map from F7 key to dimension number, which this inverts
     * into dimension number to F7 key. Entries with a blank dimension are dropped. When two keys
     * map to the same dimension, the one met later in iteration wins, for example {k1: D, k2: D}
     * yields D mapped to whichever key comes second. A blank or absent cache value yields an
     * immutable empty map.
     */
    public static Map<String, String> getDimensionNumberAndF7KeyMap(String f7serialString) {
        if (StringUtils.isBlank(f7serialString)) {
            return Collections.emptyMap();
        }
        Map<String, String> f7KeyAndDimensionNumberMap = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(f7serialString);
        return f7KeyAndDimensionNumberMap.entrySet().stream().filter(item -> StringUtils.isNotBlank(item.getValue()))
                .collect(Collectors.toMap(item -> item.getValue(), item -> item.getKey(), (o1, o2) -> o2));
    }

    /**
     * Area variant used by buildTemplateDataMap. It skips the budget period and writes the
     * "partition" label. No dimension is forced to an empty member list, and no variable expansion
     * map is passed, so variable references add no members.
     */
    public static Map<String, Map<String, Object>> buildDimObjectList(IModelCacheHelper modelCacheHelper, Map<String, Set<String>> memberMap,
            Long busModelLong, String partitionString, Map<String, String> dimensionNumberAndDescriptionMap) {
        // 不含预算期间，记录区域
        return buildDimObjectList(modelCacheHelper, memberMap, busModelLong, partitionString, dimensionNumberAndDescriptionMap, false, true, null,
            null);
    }

    /**
     * Differs from the area variant by keeping the budget period and writing no "partition" key.
     * It also honours the caller's no-member dimensions and variable expansions.
     */
    public static Map<String, Map<String, Object>> buildDimObjectListV2(IModelCacheHelper modelCacheHelper, Map<String, Set<String>> memberMap,
            Long busModelLong, Map<String, String> dimensionNumberAndDescriptionMap, Set<String> nonMembersDimStringSet,
            Map<String, Map<String, Set<String>>> dimVarAndMemberMap) {
        // 预算期间参与判断
        return buildDimObjectList(modelCacheHelper, memberMap, busModelLong, null, dimensionNumberAndDescriptionMap, true, false,
                nonMembersDimStringSet, dimVarAndMemberMap);
    }

    /**
     * @param nonMembersDimStringSet 不需要成员的维度
     * @param dimVarAndMemberMap 维度-变量-成员
     */
    public static Map<String, Map<String, Object>> buildDimObjectList(IModelCacheHelper modelCacheHelper, Map<String, Set<String>> memberMap,
            Long busModelLong, String partitionString, Map<String, String> dimensionNumberAndDescriptionMap,
            boolean needBudgetPeriodBoolean, boolean needPartitionBoolean, Set<String> nonMembersDimStringSet,
            Map<String, Map<String, Set<String>>> dimVarAndMemberMap) {
        // A null or empty member map gives an immutable empty map. The area callers check
        // isNotEmpty before writing, so they never write into it.
        if (MapUtils.isEmpty(memberMap)) {
            return Collections.emptyMap();
        }
        // 记录维度编码和维度map
        Map<String, Map<String, Object>> dimObjectMap = new HashMap<>(memberMap.size());
        // Each entry maps a dimension number to the member numbers the template references. Every
        // kept dimension gets name, number, description, an optional partition, blank current
        // fields and a members list.
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            // 维度编码
            String dimensionNumberString = entry.getKey();
            // The budget period is dropped only when the caller does not ask for it; the area
            // variant never asks.
            if (!needBudgetPeriodBoolean && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                continue;
            }
            // 构建维度对象
            Map<String, Object> dimObject = Maps.newHashMapWithExpectedSize(7);
            // 记录维度编码和维度对象
            dimObjectMap.put(dimensionNumberString, dimObject);
            // 维度缓存
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
            // 维度名称
            dimObject.put("dimName", dimension.getName());
            // 维度编码
            dimObject.put("dimNumber", dimension.getNumber());
            // 维度描述
            dimObject.put("description", dimensionNumberAndDescriptionMap.getOrDefault(dimensionNumberString, ""));
            // 区域
            if (needPartitionBoolean) {
                dimObject.put("partition", partitionString);
            }
            // 当前成员编码
            dimObject.put("currentMemberNumber", "");
            // 当前成员名称
            dimObject.put("currentMemberName", "");
            // 当前成员简称
            dimObject.put("currentMemberSimpleName", "");
            // 成员编码集合
            Set<String> memberNumberStringSet = entry.getValue();
            // The dimension stays in the result with an empty members list. This happens either
            // because nothing is referenced or because the caller listed it as needing no members.
            if (CollectionUtils.isEmpty(memberNumberStringSet)
                    || (CollectionUtils.isNotEmpty(nonMembersDimStringSet) && nonMembersDimStringSet.contains(dimensionNumberString))) {
                dimObject.put("members", Collections.emptyList());
                continue;
            }
            // Reassigning the parameter makes the null check hold for the rest of the loop, so
            // addVarPossibleMember always receives a map.
            if (dimVarAndMemberMap == null) {
                dimVarAndMemberMap = Collections.emptyMap();
            }
            // 记录成员
            List<Member> allMemberList = new ArrayList<>(memberNumberStringSet.size());
            // 避免变量结果集重复查询
            Map<String, Map<String, List<Member>>> cacheVarPossibleMemberDimVarAndMemberMap = Maps.newHashMapWithExpectedSize(dimVarAndMemberMap.size());
            // Variable references are expanded through dimVarAndMemberMap, and plain numbers are
            // resolved under the business model in any view. Numbers that resolve to nothing are
            // dropped. Repeated members collapse in buildMemberObjectList, which keys member
            // objects by id.
            for (String memberNumberString : memberNumberStringSet) {
                if (TemplateVarCommonUtil.checkIsVar(memberNumberString, dimensionNumberString)) {
                    addVarPossibleMember(modelCacheHelper, busModelLong, dimVarAndMemberMap, memberNumberString, dimensionNumberString,
                        cacheVarPossibleMemberDimVarAndMemberMap, allMemberList);
                } else {
                    // 根据成员编码返回成员
                    Member member = modelCacheHelper.getMemberByAnyView(busModelLong, dimensionNumberString, memberNumberString);
                    if (member != null) {
                        allMemberList.add(member);
                    }
                }
            }
            // 构建成员对象集合
            dimObject.put("members", buildMemberObjectList(dimensionNumberString, new HashSet<>(allMemberList)));
        }
        // Keys are the dimension numbers as given in memberMap.
        return dimObjectMap;
    }

    /**
     * Expands one variable reference into members. It looks up the dimension's
     * variable-to-member-numbers map and returns silently when either level is missing or empty.
     * Otherwise it reuses a list already resolved for the same dimension and variable, or resolves
     * each number, skipping unknown ones, and stores that list. In both cases the members are
     * appended to allMemberList.
     */
    public static void addVarPossibleMember(IModelCacheHelper modelCacheHelper, Long busModelLong,
            Map<String, Map<String, Set<String>>> dimVarAndMemberMap, String memberNumberString, String dimensionNumberString,
            Map<String, Map<String, List<Member>>> cacheVarPossibleMemberDimVarAndMemberMap, List<Member> allMemberList) {
        Map<String, Set<String>> varAndMemberMap = dimVarAndMemberMap.get(dimensionNumberString);
        if (MapUtils.isEmpty(varAndMemberMap)) {
            return;
        }
        Set<String> tempMemberNumberStringSet = varAndMemberMap.get(memberNumberString);
        if (CollectionUtils.isEmpty(tempMemberNumberStringSet)) {
            return;
        }
        Map<String, List<Member>> varMemberListMap =
                cacheVarPossibleMemberDimVarAndMemberMap.computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
        // A cached list means the numbers were already resolved in this cache map, so they are
        // appended without another lookup.
        List<Member> tempMemberList = varMemberListMap.get(memberNumberString);
        if (tempMemberList != null) {
            allMemberList.addAll(tempMemberList);
            return;
        }
        tempMemberList = new ArrayList<>(tempMemberNumberStringSet.size());
        for (String tempMemberNumberString : tempMemberNumberStringSet) {
            Member member = modelCacheHelper.getMemberByAnyView(busModelLong, dimensionNumberString, tempMemberNumberString);
            if (member != null) {
                tempMemberList.add(member);
            }
        }
        allMemberList.addAll(tempMemberList);
        // The list is stored after appending, so a later call with the same dimension and variable
        // takes the cached branch.
        varMemberListMap.put(memberNumberString, tempMemberList);
    }

    /**
     * Builds the objects keyed by id, fetches descriptions for exactly those ids, and merges them
     * in. The returned order follows HashMap iteration over ids, not the order of the input
     * collection.
     */
    public static List<Map<String, Object>> buildMemberObjectList(String dimensionNumberString, Collection<Member> allMemberCollection) {
        // 成员map
        Map<Long, Map<String, Object>> memberObjectMap = getMemberIdAndObjectMap(allMemberCollection);
        // 成员id，描述
        Map<Long, String> memberIdAndDescriptionMap = getMemberIdAndDescriptionMap(dimensionNumberString, memberObjectMap.keySet());
        // 根据成员id，获取对应描述
        setDescription(memberObjectMap, memberIdAndDescriptionMap);
        // 成员
        return new ArrayList<>(memberObjectMap.values());
    }

    /**
     * memberObjectMap描述设置
     * 
     * @param memberIdAndDescriptionMap memberIdAndDescriptionMap
     */
    public static void setDescription(Map<Long, Map<String, Object>> memberObjectMap, Map<Long, String> memberIdAndDescriptionMap) {
        // Iterates the descriptions rather than the objects. Ids without an object are ignored,
        // and blank descriptions leave the empty placeholder in place.
        for (Map.Entry<Long, String> memberIdAndDescriptionMapEntry : memberIdAndDescriptionMap.entrySet()) {
            Map<String, Object> memberObject = memberObjectMap.get(memberIdAndDescriptionMapEntry.getKey());
            if (memberObject != null) {
                String descriptionString = memberIdAndDescriptionMapEntry.getValue();
                if (StringUtils.isNotBlank(descriptionString)) {
                    memberObject.put("description", descriptionString);
                }
            }
        }
    }

    // V3

    public static Map<String, DimsItem> buildDimObjectListV3(IModelCacheHelper modelCacheHelper, Map<String, Set<String>> memberMap,
            Long busModelLong, Map<String, String> dimensionNumberAndDescriptionMap, Set<String> nonMembersDimStringSet,
            Map<String, Map<String, Set<String>>> dimVarAndMemberMap) {
        // Same selection rules as the V2 builder, with the budget period kept and no partition,
        // but it produces typed DimsItem objects. A null variable map is normalised once, before
        // the loop.
        if (MapUtils.isEmpty(memberMap)) {
            return Collections.emptyMap();
        }
        if (dimVarAndMemberMap == null) {
            dimVarAndMemberMap = Collections.emptyMap();
        }
        // 记录维度和维度对象
        Map<String, DimsItem> dimsItemMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            // 维度编码
            String dimensionNumberString = entry.getKey();
            // 维度缓存
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
            // 构建维度对象
            DimsItem dimsItem = new DimsItem();
            // 维度名称
            dimsItem.setDimName(dimension.getName());
            // 维度编码
            dimsItem.setDimNumber(dimension.getNumber());
            // 维度描述
            dimsItem.setDescription(dimensionNumberAndDescriptionMap.getOrDefault(dimensionNumberString, ""));
            // 初始默认值
            dimsItem.setCurrentMemberNumber("");
            dimsItem.setCurrentMemberName("");
            dimsItem.setCurrentMemberSimpleName("");
            // The item is registered before members are resolved, so a dimension whose members all
            // fail to resolve still appears with an empty list.
            dimsItemMap.put(dimensionNumberString, dimsItem);

            // 成员编码集合
            Set<String> memberNumberStringSet = entry.getValue();
            // Same rule as the map builder: no referenced members, or a dimension in the no-member
            // set, gives an empty list with no lookups.
            if (CollectionUtils.isEmpty(memberNumberStringSet)
                    || (CollectionUtils.isNotEmpty(nonMembersDimStringSet) && nonMembersDimStringSet.contains(dimensionNumberString))) {
                dimsItem.setMembers(Collections.emptyList());
                continue;
            }
            // 记录成员
            List<Member> allMemberList = new ArrayList<>(memberNumberStringSet.size());
            // 避免变量结果集重复查询
            Map<String, Map<String, List<Member>>> cacheVarPossibleMemberDimVarAndMemberMap = Maps.newHashMapWithExpectedSize(dimVarAndMemberMap.size());
            // Resolution matches buildDimObjectList. The HashSet below removes repeats only as far
            // as Member equality allows, because buildMemberItemList does not key items by id.
            for (String memberNumberString : memberNumberStringSet) {
                if (TemplateVarCommonUtil.checkIsVar(memberNumberString, dimensionNumberString)) {
                    addVarPossibleMember(modelCacheHelper, busModelLong, dimVarAndMemberMap, memberNumberString, dimensionNumberString,
                        cacheVarPossibleMemberDimVarAndMemberMap, allMemberList);
                } else {
                    // 根据成员编码返回成员
                    Member member = modelCacheHelper.getMemberByAnyView(busModelLong, dimensionNumberString, memberNumberString);
                    if (member != null) {
                        allMemberList.add(member);
                    }
                }
            }
            // 构建成员对象集合
            dimsItem.setMembers(buildMemberItemList(dimensionNumberString, new HashSet<>(allMemberList)));
        }
        return dimsItemMap;
    }

    /**
     * An empty collection returns at once without querying. One item is produced per element, in
     * the collection's iteration order. Descriptions are fetched in one id-set pass, and a missing
     * or blank description becomes "".
     */
    public static List<MembersItem> buildMemberItemList(String dimensionNumberString, Collection<Member> allMemberCollection) {
        if (CollectionUtils.isEmpty(allMemberCollection)) {
            return Collections.emptyList();
        }
        // 成员id
        Set<Long> memberIdSet = new HashSet<>(allMemberCollection.size());
        // Collecting ids into a set means each id is queried once, even if the collection holds
        // the same id twice.
        for (Member member : allMemberCollection) {
            memberIdSet.add(member.getId());
        }
        // 成员id，描述
        Map<Long, String> memberIdAndDescriptionMap = getMemberIdAndDescriptionMap(dimensionNumberString, memberIdSet);
        // 成员集合
        List<MembersItem> membersList = new ArrayList<>(allMemberCollection.size());
        for (Member member : allMemberCollection) {
            MembersItem membersItem = new MembersItem();
            membersItem.setMemberName(member.getName());
            membersItem.setMemberSimpleName(member.getSimpleName());
            membersItem.setMemberNumber(member.getNumber());
            // Members whose id has no description row get null here, which the next line turns
            // into "".
            String description = memberIdAndDescriptionMap.get(member.getId());
            membersItem.setDescription(StringUtils.isNotBlank(description) ? description : "");
            membersList.add(membersItem);
        }
        return membersList;
    }

    /**
     * Typed counterpart of setCurrentMember. It reads the F7-selected member number for each
     * dimension and writes the current number, name and simple name only when the member resolves.
     * Otherwise it keeps the blank defaults.
     */
    public static void setCurrentMemberV3(IModelCacheHelper modelCacheHelper, AbstractReportPlugin abstractReportPlugin, Long busModelLong,
            Map<String, String> dimensionNumberAndF7KeyMap, Map<String, DimsItem> dimsItemMap) {
        for (Map.Entry<String, DimsItem> entry : dimsItemMap.entrySet()) {
            DimsItem dimsItem = entry.getValue();
            if (MapUtils.isNotEmpty(dimensionNumberAndF7KeyMap)) {
                Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                // 维度编码对应的F7
                String f7KeyString = dimensionNumberAndF7KeyMap.get(dimension.getNumber());
                if (StringUtils.isNotBlank(f7KeyString)) {
                    // 成员编码
                    String memberNumberString = (String)abstractReportPlugin.getValue(f7KeyString, "number");
                    if (StringUtils.isNotBlank(memberNumberString)) {
                        Member currentMember = modelCacheHelper.getMemberByAnyView(busModelLong, dimension.getNumber(), memberNumberString);
                        if (currentMember != null) {
                            // 当前成员编码
                            dimsItem.setCurrentMemberNumber(currentMember.getNumber());
                            // 当前成员名称
                            dimsItem.setCurrentMemberName(currentMember.getName());
                            // 当前成员简称
                            dimsItem.setCurrentMemberSimpleName(currentMember.getSimpleName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Typed counterpart of setSysCurVarMembers. It replaces an item's members with every member
     * under its view's root, falling back to the dimension's default view when the recorded id is
     * null or zero.
     */
    public static void setSysCurVarMembersV3(IModelCacheHelper modelCacheHelper, Map<String, Long> tempSysVarViewMap,
            List<String> sysCurVarDimStringList, Map<String, DimsItem> dimsItemMap) {
        if (CollectionUtils.isEmpty(sysCurVarDimStringList)) {
            return;
        }
        for (String sysCurVarDimString : sysCurVarDimStringList) {
            Dimension dimension = modelCacheHelper.getDimension(sysCurVarDimString);
            DimsItem dimsItem = dimsItemMap.get(dimension.getNumber());
            if (dimsItem == null) {
                continue;
            }
            Long viewIdLong = tempSysVarViewMap.get(dimension.getNumber());
            if (ObjUtils.nullOrZero(viewIdLong)) {
                viewIdLong = dimension.getDefaultViewId();
            }
            Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewIdLong);
            dimsItem.setMembers(buildMemberItemList(dimension.getNumber(), rootMember.getAllMembers()));
        }
    }

    /**
     * Typed counterpart of setSysCurVarCurrentMember. Only dimensions present in dimsItemMap with
     * a member found in the recorded view get their current fields set.
     */
    public static void setSysCurVarCurrentMemberV3(IModelCacheHelper modelCacheHelper, Map<String, String> sysVarValueMap,
            Map<String, Long> sysVarViewMap, Map<String, DimsItem> dimsItemMap) {
        if (MapUtils.isNotEmpty(sysVarValueMap)) {
            for (Map.Entry<String, String> entry : sysVarValueMap.entrySet()) {
                Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                DimsItem dimsItem = dimsItemMap.get(dimension.getNumber());
                if (dimsItem == null) {
                    continue;
                }
                Member member = dimension.getMember(sysVarViewMap.get(dimension.getNumber()), entry.getValue());
                if (member == null) {
                    continue;
                }
                dimsItem.setCurrentMemberNumber(member.getNumber());
                dimsItem.setCurrentMemberName(member.getName());
                dimsItem.setCurrentMemberSimpleName(member.getSimpleName());
            }
        }
    }

}
