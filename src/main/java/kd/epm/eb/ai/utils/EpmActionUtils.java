/*
 * Static helpers that turn the text codes an agent action receives into budget-model objects,
 * classify a report cell, and package results. getModelCacheByModelNumber resolves a model code to
 * a model cache, and that cache is the input the dataset, dimension and member lookups here depend
 * on. Cell classification checks for a display rule first, then for non-leaf, non-skip members,
 * and falls back to an input cell. Lookups that fail throw KDBizException, except getDataSet,
 * which throws IllegalArgumentException; the parameter checks return false instead of throwing.
 */
package kd.epm.eb.ai.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.ai.enums.BudgetCellTypeEnum;
import kd.epm.eb.ai.pojo.CellTypePojo;
import kd.epm.eb.ai.pojo.EpmTriple;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 智能体工具方法类
 *
 */
public class EpmActionUtils {

    /**
     * 根据编码得到模型缓存 (编码非空判断）
     *
     * @param modelNumber 模型编码
     * @return 模型缓存
     */
    public static IModelCacheHelper getModelCacheByModelNumber(Object modelNumber) {

        // A null, non-String or blank code all raise the same "code is empty" message, so a Long
        // such as 123 is rejected as if it were empty.
        if (modelNumber == null) {
            throw new KDBizException(ResManager.loadKDString("获取到的体系编码为空。", "EpmActionUtils_1", "epm-eb-ai"));
        }

        if (!(modelNumber instanceof String)) {
            throw new KDBizException(ResManager.loadKDString("获取到的体系编码为空。", "EpmActionUtils_1", "epm-eb-ai"));
        }

        String modelNumberString = (String) modelNumber;

        if (StringUtils.isBlank(modelNumberString)) {
            throw new KDBizException(ResManager.loadKDString("获取到的体系编码为空。", "EpmActionUtils_1", "epm-eb-ai"));
        }

        // 体系
        QFBuilder modelBuilder = new QFBuilder();
        // The model is matched on its shown code, not its internal number, and only its id is then
        // used to get or build the model cache.
        modelBuilder.add("shownumber", "=", modelNumberString);
        DynamicObject modelDynamicObject =
            BusinessDataServiceHelper.loadSingleFromCache("epm_model", modelBuilder.toArray());
        if (modelDynamicObject == null) {
            throw new KDBizException(
                ResManager.loadResFormat("编码为%1的体系不存在。", "EpmActionUtils_2", "epm-eb-ai", modelNumberString));
        }
        return ModelCacheContext.getOrCreate(modelDynamicObject.getLong("id"));
    }

    /**
     * 根据数据集编码得到数据集对象 (数据集非空判断）
     *
     * @param modelCacheHelper 模型缓存
     * @param datasetNumber    数据集编码
     * @return 数据集对象
     */
    public static Dataset getDatasetByDatasetNumber(
        IModelCacheHelper modelCacheHelper, Object datasetNumber) {

        if (datasetNumber == null) {
            throw new KDBizException(ResManager.loadKDString("获取到的数据集编码为空。", "EpmActionUtils_3", "epm-eb-ai"));
        }

        if (!(datasetNumber instanceof String)) {
            throw new KDBizException(ResManager.loadKDString("获取到的数据集编码为空。", "EpmActionUtils_3", "epm-eb-ai"));
        }

        String datasetNumberString = (String) datasetNumber;

        if (StringUtils.isBlank(datasetNumberString)) {
            throw new KDBizException(ResManager.loadKDString("获取到的数据集编码为空。", "EpmActionUtils_3", "epm-eb-ai"));
        }

        // 数据集
        QFBuilder datasetBuilder = new QFBuilder();
        // The filter ties the dataset to the given model, so the same dataset code under another
        // model is not found; only the id field is loaded because the cached Dataset is fetched by
        // id next.
        datasetBuilder.add("model", "=", modelCacheHelper.getModelobj().getId());
        datasetBuilder.add("number", "=", datasetNumber);
        DynamicObject datasetDynamicObject =
            BusinessDataServiceHelper.loadSingleFromCache(
                "eb_dataset", "id", datasetBuilder.toArray());
        if (datasetDynamicObject == null) {
            throw new KDBizException(
                ResManager.loadResFormat("编码为%1的数据集不存在。", "EpmActionUtils_4", "epm-eb-ai", datasetNumber));
        }

        // A database row can exist while the model cache has no entry for it, so this second check
        // reports the same not-found message.
        Dataset dataSet = modelCacheHelper.getDataSet(datasetDynamicObject.getLong("id"));
        if (dataSet == null) {
            throw new KDBizException(
                ResManager.loadResFormat("编码为%1的数据集不存在。", "EpmActionUtils_4", "epm-eb-ai", datasetNumber));
        }

        return dataSet;
    }

    /**
     * 获取聚合维度列表
     *
     * @param cellDimNumberToMemberNumberMap 维度编码与维度成员编码的映射关系
     * @param modelCacheHelper               模型缓存
     * @param busModelIdLong                 业务模型ID
     * @return 聚合维度列表
     */
    public static List<Dimension> getAggDimensionList(
        Map<String, String> cellDimNumberToMemberNumberMap, IModelCacheHelper modelCacheHelper,
        Long busModelIdLong) {
        // 当单元格为聚合类型时，返回需要聚合的维度
        List<Dimension> aggDimensionList = new ArrayList<>(cellDimNumberToMemberNumberMap.size());
        // The result keeps the map's iteration order, and a dimension appears at most once because
        // map keys are unique.
        for (Entry<String, String> entry : cellDimNumberToMemberNumberMap.entrySet()) {
            String dimensionNumberString = entry.getKey();
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            if (dimension == null) {
                throw new KDBizException(
                    ResManager.loadResFormat("编码为%1的维度不存在。", "DataTraceToolAction_4", "epm-eb-ai", dimensionNumberString));
            }
            Member member = modelCacheHelper.getMemberByAnyView(busModelIdLong, entry.getKey(), entry.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat(
                    "%1维度下编码为%2的维度成员不存在。", "DataTraceToolAction_5", "epm-eb-ai", dimension.getName(), entry.getValue()));
            }
            //如果是跳过类型或叶子成员，不算聚合维度
            if (AggOprtEnum.SKIP.getSign().equals(member.getAggType()) || member.isLeaf()) {
                continue;
            }
            aggDimensionList.add(dimension);
        }
        return aggDimensionList;
    }

    /**
     * 构建描述字符串
     *
     * @param cellDimNumberToMemberNumberMap 维度编码与维度成员编码的映射关系
     * @param modelCacheHelper               模型缓存
     * @param busModelIdLong                 业务模型ID
     * @return 描述字符串
     */
    public static String buildDescriptionString(
        Map<String, String> cellDimNumberToMemberNumberMap, IModelCacheHelper modelCacheHelper,
        Long busModelIdLong) {
        List<String> itemDescriptionStringList = new ArrayList<>(cellDimNumberToMemberNumberMap.size());
        // Copying into a TreeMap sorts entries by dimension code, so the text is stable whatever
        // order the caller's map has. Example: {Entity=E1, Account=A1} gives
        // "AccountName:A1Name,EntityName:E1Name".
        for (Entry<String, String> entry : new TreeMap<>(cellDimNumberToMemberNumberMap).entrySet()) {
            String dimensionNumberString = entry.getKey();
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
            if (dimension == null) {
                throw new KDBizException(
                    ResManager.loadResFormat("编码为%1的维度不存在。", "DataTraceToolAction_4", "epm-eb-ai", dimensionNumberString));
            }
            Member member = modelCacheHelper.getMemberByAnyView(busModelIdLong, dimension.getNumber(), entry.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat(
                    "%1维度下编码为%2的维度成员不存在。", "DataTraceToolAction_5", "epm-eb-ai", dimension.getName(), entry.getValue()));
            }

            itemDescriptionStringList.add(dimension.getName() + ":" + member.getName());
        }
        return String.join(",", itemDescriptionStringList);
    }

    /**
     * 获取聚合维度的名称和编码列表。
     *
     * @param aggDimensionList 聚合维度列表，不可为 null。
     * @return 聚合维度名称与编码的映射关系列表，每个映射包含 "dimName" 和 "dimNumber" 两个键。
     */
    public static List<Map<String, String>> getAggDimensionNameAndNumberMapList(List<Dimension> aggDimensionList) {
        // Each dimension becomes a two-key map, for example {dimName=Entity, dimNumber=Entity}, in
        // the same order as the input list.
        return aggDimensionList.stream()
            .map(item -> {
                Map<String, String> aggregationDimMap = Maps.newHashMapWithExpectedSize(2);
                aggregationDimMap.put("dimName", item.getName());
                aggregationDimMap.put("dimNumber", item.getNumber());
                return aggregationDimMap;
            })
            .collect(Collectors.toList());
    }


    /**
     * 创建单元格类型、聚合维度和公式的三元组。
     *
     * @param cellDimNumberToMemberNumberMap 单元格维度编码到成员编码的映射，不可为 null。
     * @param modelCacheHelper               模型缓存辅助工具，不可为 null。
     * @param busModelIdLong                 业务模型 ID，不可为 null。
     * @return 包含单元格类型、聚合维度和公式的三元组。
     */
    public static EpmTriple<String, List<Map<String, String>>, String> createCellTypeAggregationDimFormulaTriple(
        Map<String, String> cellDimNumberToMemberNumberMap, IModelCacheHelper modelCacheHelper,
        Long busModelIdLong) {

        // 获取单元格指定维度对应的计算公式对象
        ReportShowBizRuleBo childReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(
            cellDimNumberToMemberNumberMap, modelCacheHelper.getModelobj().getId(), null);

        // A display rule wins over aggregation: when one matches, the cell is reported as a rule
        // cell and getAggDimensionList is never called, so missing dimensions or members are not
        // checked on this path.
        if (childReportShowBizRuleBo != null) {
            // 如果存在计算公式，左侧成员替换为成员名称，右侧成员替换为占位符
            String formulaString = childReportShowBizRuleBo.getFormulaString()
                .replace("MBR:[" + childReportShowBizRuleBo.getLeftMember().getMemberKey() + "]",
                    childReportShowBizRuleBo.getLeftMember().getName());
            if (CollectionUtils.isNotEmpty(childReportShowBizRuleBo.getRightMembers())) {
                // Right-hand members are numbered from 1000 in list order. Example:
                // "MBR:[X]=MBR:[Y]+MBR:[Z]" with left X named Sales becomes
                // "Sales=${A1000}+${A1001}". A key listed twice still consumes a number, but its
                // second replace finds nothing.
                int indexInt = 1000;
                for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : childReportShowBizRuleBo.getRightMembers()) {
                    formulaString = formulaString.replace(
                        "MBR:[" + reportShowBizRuleMemberBo.getMemberKey() + "]", "${" + "A" + (indexInt++) + "}");
                }
            }
            // A rule cell carries no aggregation dimensions; an aggregated cell (below) carries an
            // empty formula, and an input cell carries neither.
            return EpmTriple.of(BudgetCellTypeEnum.RULE.getNumber(), Collections.emptyList(), formulaString);
        }

        // 如果不存在计算公式，检查是否存在需要聚合的维度
        List<Dimension> childAggDimensionList = getAggDimensionList(
            cellDimNumberToMemberNumberMap, modelCacheHelper, busModelIdLong);
        if (CollectionUtils.isNotEmpty(childAggDimensionList)) {
            return EpmTriple.of(BudgetCellTypeEnum.AGG.getNumber(),
                getAggDimensionNameAndNumberMapList(childAggDimensionList), "");
        }

        // 如果既不存在计算公式，也不存在需要聚合的维度，则返回默认的三元组
        return EpmTriple.of(BudgetCellTypeEnum.INPUT.getNumber(), Collections.emptyList(), "");
    }


    /**
     * Uses the same rule-then-aggregation-then-input order as
     * createCellTypeAggregationDimFormulaTriple, but the returned CellTypePojo holds the rule
     * object itself and the Dimension objects rather than a rewritten formula string and
     * name/number maps.
     */
    public static CellTypePojo createCellTypeAggregationDimFormulaTripleV2(
        Map<String, String> cellDimNumberToMemberNumberMap, IModelCacheHelper modelCacheHelper,
        Long busModelIdLong) {

        CellTypePojo cellTypePojo = new CellTypePojo();

        // 获取单元格指定维度对应的计算公式对象
        ReportShowBizRuleBo childReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(
            cellDimNumberToMemberNumberMap, modelCacheHelper.getModelobj().getId(), null);

        if (childReportShowBizRuleBo != null) {
            // 如果存在计算公式，左侧成员替换为成员名称，右侧成员替换为占位符
            String formulaString = childReportShowBizRuleBo.getFormulaString()
                .replace("MBR:[" + childReportShowBizRuleBo.getLeftMember().getMemberKey() + "]",
                    childReportShowBizRuleBo.getLeftMember().getName());
            if (CollectionUtils.isNotEmpty(childReportShowBizRuleBo.getRightMembers())) {
                int indexInt = 1000;
                for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : childReportShowBizRuleBo.getRightMembers()) {
                    formulaString = formulaString.replace(
                        "MBR:[" + reportShowBizRuleMemberBo.getMemberKey() + "]", "${" + "A" + (indexInt++) + "}");
                }
            }
            return cellTypePojo.setCellTypeString(BudgetCellTypeEnum.RULE.getNumber())
                .setReportShowBizRuleBo(childReportShowBizRuleBo);
        }

        // 如果不存在计算公式，检查是否存在需要聚合的维度
        List<Dimension> childAggDimensionList = getAggDimensionList(
            cellDimNumberToMemberNumberMap, modelCacheHelper, busModelIdLong);
        if (CollectionUtils.isNotEmpty(childAggDimensionList)) {
            return cellTypePojo.setCellTypeString(BudgetCellTypeEnum.AGG.getNumber())
                .setDimensionList(childAggDimensionList);
        }

        // 如果既不存在计算公式，也不存在需要聚合的维度，则返回输入类型
        return cellTypePojo.setCellTypeString(BudgetCellTypeEnum.INPUT.getNumber());
    }


    /**
     * 创建结果映射。
     *
     * <p>
     * 此方法接受签名字符串和结果对象作为参数，通过日志记录功能记录结果对象的信息，
     * 并将结果对象包装成一个映射以便于返回。日志记录的内容根据结果对象的类型进行序列化。
     *
     * @param signString   签名字符串，用于日志记录。
     * @param resultObject 结果对象，可以是任何类型，将被序列化为字符串或JSON字符串用于日志记录。
     * @return 包含结果对象的映射，键为"result"。
     */
    public static Map<String, Object> createResultMap(String signString, Object resultObject) {
        // 日志记录结果对象，根据对象类型决定如何序列化
        EpmLogUtils.logWhenEnable(signString, "RESULT", () -> {
            // 直接返回字符串，不做任何处理
            if (resultObject==null|| resultObject instanceof String) {
                return (String)resultObject;
            }
            // 对于非字符串对象，使用JSON工具进行序列化
            return JsonUtils.getJsonString(resultObject);
        });
        // 将结果对象包装成映射，以便于返回
        return MapInitHelper.ofMap("result", resultObject);
    }

    /**
     * 检查查询成员参数是否有效
     * @param dimensionNumberStringSet 维度编码字符串集合
     * @param dimAndMemberMap 包含维度编码和对应成员编码集合的映射
     * @return 如果查询成员参数有效，则返回true；否则返回false
     */
    public static <T extends Collection<String>> boolean checkQueryMemberParamBoolean(
        Set<String> dimensionNumberStringSet, Map<String, T> dimAndMemberMap) {
        // 检查维度编码集合是否为空或维度成员映射为空
        if (CollectionUtils.isEmpty(dimensionNumberStringSet) || MapUtils.isEmpty(dimAndMemberMap)) {
            return false;
        }

        // 检查维度编码集合和维度成员映射的大小是否一致
        if (dimensionNumberStringSet.size() != dimAndMemberMap.size()) {
            return false;
        }

        // 遍历维度编码集合，检查每个维度是否都有对应的成员编码集合
        for (String dimensionNumberString : dimensionNumberStringSet) {
            // A dimension mapped to a null or empty collection fails the check, as does a
            // dimension absent from the map.
            if (CollectionUtils.isEmpty(dimAndMemberMap.get(dimensionNumberString))) {
                return false;
            }
        }

        return true;
    }


    /**
     * Same rules as checkQueryMemberParamBoolean but with one member code per dimension, where a
     * blank code such as "  " also fails.
     */
    public static boolean checkQueryMemberParamBooleanV2(
        Set<String> dimensionNumberStringSet, Map<String, String> dimAndMemberMap) {
        // 检查维度编码集合是否为空或维度成员映射为空
        if (CollectionUtils.isEmpty(dimensionNumberStringSet) || MapUtils.isEmpty(dimAndMemberMap)) {
            return false;
        }

        // 检查维度编码集合和维度成员映射的大小是否一致
        if (dimensionNumberStringSet.size() != dimAndMemberMap.size()) {
            return false;
        }

        // 遍历维度编码集合，检查每个维度是否都有非空的成员编码
        for (String dimensionNumberString : dimensionNumberStringSet) {
            if (StringUtils.isBlank(dimAndMemberMap.get(dimensionNumberString))) {
                return false;
            }
        }

        return true;
    }

    /**
     * 根据模型缓存帮助器和科目维度成员编号获取数据集。
     *
     * @param modelCacheHelper         模型缓存帮助器，用于获取模型相关数据对象缓存。
     * @param accountMemberNumberString 科目维度成员编号字符串。
     * @return 返回找到的数据集对象。
     * @throws IllegalArgumentException 如果提供的科目维度成员编号为空，或者无法找到对应的成员或数据集，则抛出异常。
     */
    public static Dataset getDataSet(IModelCacheHelper modelCacheHelper, String accountMemberNumberString) {
        // 检查提供的科目维度成员编号是否为空，如果为空则抛出异常。
        if (StringUtils.isBlank(accountMemberNumberString)) {
            throw new IllegalArgumentException(
                ResManager.loadKDString("科目维度成员不存在。", "EpmActionUtils_5", "epm-eb-ai"));
        }

        // 从模型缓存帮助器中获取指定编号的科目维度成员。
        Member accountMember =
            modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        // 如果未找到对应的科目维度成员，则抛出异常。
        if (accountMember == null) {
            throw new IllegalArgumentException(
                ResManager.loadResFormat("科目维度成员不存在:%1$s", "EpmActionUtils_6", "epm-eb-ai",
                    accountMemberNumberString));
        }

        // 根据科目维度成员的数据集ID，从模型缓存帮助器中获取对应的数据集。
        Dataset dataSet = modelCacheHelper.getDataSet(accountMember.getDatasetId());
        // 如果未找到对应的数据集，则抛出异常。
        if (dataSet == null) {
            throw new IllegalArgumentException(
                ResManager.loadKDString("数据集不存在:%1$s", "EpmActionUtils_7", "epm-eb-ai",
                    accountMember.getDatasetId()));
        }
        return dataSet;

    }


}
