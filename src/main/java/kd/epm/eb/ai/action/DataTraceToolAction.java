/*
 * Answers a GPT trace call by finding, for each entry of the "params" list, the cells related to
 * the cell named by its "path". If a show-business rule exists for that path, the rule's
 * right-hand members are listed. Otherwise the member on the "traceDim" dimension is expanded into
 * its children, and the dataset is queried for those cells. Every cell found becomes a map of id,
 * value, path, cell type, aggregation dimensions, description and formula. Results keep one inner
 * list per input entry in input order, and the list of lists is returned as JSON under "result".
 */
package kd.epm.eb.ai.action;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.ai.pojo.EpmTriple;
import kd.epm.eb.ai.utils.EpmActionUtils;
import kd.epm.eb.ai.utils.GptActionUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据联查 GPT Action
 */
public class DataTraceToolAction implements IGPTAction, Serializable {

	private static final Log logger = LogFactory.getLog(DataTraceToolAction.class);
	public static final String DATA_TRACE_TOOL_ACTION = "DATA_TRACE_TOOL_ACTION";

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParamMap) {
		EpmLogUtils.logWhenEnable(DATA_TRACE_TOOL_ACTION, "inputParamMap", () -> JsonUtils.getJsonString(inputParamMap));
		return GptActionUtils.getStringResultMap(this.dataTrace(inputParamMap));
	}

	public Map<String, Object> dataTrace(Map<String, String> inputParamMap){

		String promptOutputString = inputParamMap.get("params");
		if(StringUtils.isBlank(promptOutputString)) {
			// These messages reuse the resource keys of DataQueryToolAction.
			throw new KDBizException(ResManager.loadResFormat("入参为空，请检查。", "DataQueryToolAction_1", "epm-eb-ai"));
		}

		List<Map<String, Object>> paramMapList;
		try {
			Map<String, Object> params = JsonUtils.readValue(promptOutputString, new TypeReference<Map<String, Object>>() {});
			// requireNonNull makes a missing list fail here as bad input, not later as a bare null
			// error.
			paramMapList = Objects.requireNonNull((List<Map<String, Object>>)params.get("params"));
		} catch (Exception e) {
			logger.error(DATA_TRACE_TOOL_ACTION, e);
			throw new KDBizException(ResManager.loadResFormat("入参不正确，请检查。", "DataQueryToolAction_2", "epm-eb-ai"));
		}

		// 整理查询结果
		List<List<Map<String,Object>>>valueObjectListList = new ArrayList<>(paramMapList.size());
		for(Map<String,Object>paramMap : paramMapList){

			List<Map<String, Object>> valueObjectList = new ArrayList<>(16);
			// The inner list is added before any work, so every input entry keeps its position. An
			// entry that is skipped or fails leaves an empty list.
			valueObjectListList.add(valueObjectList);
			try {

				// 模型 数据集 维度 成员 联查码
				IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(paramMap.get("modelNumber"));
				String modelNumberString = modelCacheHelper.getModelobj().getNumber();
				Dataset dataset = EpmActionUtils.getDatasetByDatasetNumber(modelCacheHelper, paramMap.get("datasetNumber"));
				Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataset.getId());

				String traceDimString = (String)paramMap.get("traceDim");
				Map<String, Object> dataMap = (Map<String, Object>)paramMap.get("path");
				// A missing "path", a null member or a non-string member throws here, since
				// Collectors.toMap rejects null values. The catch below then logs it and leaves
				// this entry empty.
				Map<String, String> dimensionAndMemberNumberMap = dataMap.entrySet().stream().collect(Collectors.toMap(item -> item.getKey(), item -> (String)item.getValue()));

				// 复合计算的联查
				ReportShowBizRuleBo reportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(dimensionAndMemberNumberMap, modelCacheHelper.getModelobj().getId(), null);
				// A non-null rule marks the cell as a composite calculation. Its right-hand
				// members are the cells returned, and "traceDim" is ignored.
				if(reportShowBizRuleBo != null) {
					List<ReportShowBizRuleMemberBo> rightReportShowBizRuleMemberBoList = reportShowBizRuleBo.getRightMembers();
					if(CollectionUtils.isEmpty(rightReportShowBizRuleMemberBoList)) {
						continue;
					}

					// Ids restart at A1000 for each input entry (A1000, A1001, …), so they are
					// unique only within one inner list.
					int indexInt = 1000;
					for(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : rightReportShowBizRuleMemberBoList) {

						Map<String, Object> itemResultMap = Maps.newHashMapWithExpectedSize(6);
						valueObjectList.add(itemResultMap);

						// The original value is preferred over the value, and "NULL" is the text
						// used when both are null.
						String valueString = LambdaUtils.get(() -> {
							if(reportShowBizRuleMemberBo.getOriginValueObject() != null){
								return KdUtils.getNumberString(reportShowBizRuleMemberBo.getOriginValueObject(), false, 2);
							}
							if(reportShowBizRuleMemberBo.getValue() != null){
								return KdUtils.getNumberString(reportShowBizRuleMemberBo.getValue(), false, 2);
							}
							return "NULL";
						});
						
						// When the lambda yields null, the raw original value and then the raw
						// value are turned into strings as fallbacks.
						if (valueString == null){
							valueString = ObjUtils.getString(reportShowBizRuleMemberBo.getOriginValueObject());
						}
						if (valueString == null){
							valueString = ObjUtils.getString(reportShowBizRuleMemberBo.getValue());
						}
						itemResultMap.put("id", "A" + indexInt++);
						itemResultMap.put("value", valueString);

						// Each operand may lie in a different dataset, so its dataset and business
						// model are looked up per operand instead of reusing the input's.
						Dataset reportShowBizRuleBoDataset = modelCacheHelper.getDataSet(reportShowBizRuleMemberBo.getDataSetId());
						Long reportShowBizRuleBoBusModelIdLong = modelCacheHelper.getBusModelByDataSet(reportShowBizRuleMemberBo.getDataSetId());

						itemResultMap.put("description", EpmActionUtils.buildDescriptionString(reportShowBizRuleMemberBo.getDimNumberToMemberNumber(), modelCacheHelper, reportShowBizRuleBoBusModelIdLong));

						Map<String, Object> pathMap = Maps.newHashMapWithExpectedSize(6);
						pathMap.put("modelNumber", modelNumberString);
						pathMap.put("datasetNumber", reportShowBizRuleBoDataset.getNumber());
						pathMap.put("data", reportShowBizRuleMemberBo.getDimNumberToMemberNumber());

						EpmTriple<String, List<Map<String, String>>, String> cellTypeAggregationDimFormulaTriple
								= EpmActionUtils.createCellTypeAggregationDimFormulaTriple(reportShowBizRuleMemberBo.getDimNumberToMemberNumber(),
								modelCacheHelper, reportShowBizRuleBoBusModelIdLong);
						itemResultMap.put("cellType", cellTypeAggregationDimFormulaTriple.getLeft());
						itemResultMap.put("aggregationDim", cellTypeAggregationDimFormulaTriple.getMiddle());
						itemResultMap.put("path", pathMap);
						itemResultMap.put("formula", cellTypeAggregationDimFormulaTriple.getRight());
					}

					// The composite branch ends here, so rule cells never reach the
					// trace-dimension logic.
					continue;
				}

				// 非复合计算才有联查码
				if(StringUtils.isBlank(traceDimString)){
					continue;
				}

				// 可聚合的维度
				List<Dimension> aggDimensionList = EpmActionUtils.getAggDimensionList(dimensionAndMemberNumberMap
						, modelCacheHelper, busModelIdLong);
				// The trace dimension must be one of the cell's aggregatable dimensions.
				Dimension dimension = LambdaUtils.getTarget(aggDimensionList, item -> item.getNumber().equals(traceDimString));

				if(dimension == null){
					// This exception is caught by the per-entry catch below, so it is only logged
					// and this entry stays empty.
					throw new KDBizException(ResManager.loadResFormat("编码为%1的维度不存在。", "DataTraceToolAction_4", "epm-eb-ai", traceDimString));
				}

				// 校验联查维度上的成员存在
				String memberNumberString = dimensionAndMemberNumberMap.get(dimension.getNumber());
				Member member = modelCacheHelper.getMemberByAnyView(busModelIdLong, dimension.getNumber(), memberNumberString);
				if(member == null){
					throw new KDBizException(ResManager.loadResFormat("%1维度下编码为%2的维度成员不存在。", "DataTraceToolAction_5"
							, "epm-eb-ai", dimension.getName(), memberNumberString));
				}

				// For the Account dimension, children are kept only when they belong to the input
				// dataset.
				List<Member> childrenMemberList = member.getChildren(true);
				if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
					childrenMemberList = childrenMemberList.stream().filter(item -> dataset.getId().equals(item.getDatasetId())).collect(Collectors.toList());
				}
				Set<String> childMemberNumberStringSet = childrenMemberList.stream().map(item -> item.getNumber())
						.collect(Collectors.toSet());

				QueryRequest request = new QueryRequest();
				request.setModelId(modelCacheHelper.getModelobj().getId());
				request.setDatasetId(dataset.getId());

				// Every dimension is fixed to its single member, and then the trace dimension is
				// replaced by its children. Example: path {Account:A, Entity:E} traced on Entity
				// with children E1 and E2 gives {Account:{A}, Entity:{E1,E2}}.
				Map<String, Set<String>> memberInfo = Maps.newHashMapWithExpectedSize(dimensionAndMemberNumberMap.size());
				dimensionAndMemberNumberMap.forEach((k, v) -> memberInfo.put(k, Sets.newHashSet(v)));
				memberInfo.put(traceDimString, childMemberNumberStringSet);
				request.setMemberInfo(memberInfo);
				List<CellPojo> cellPojoList = ShowBizRuleUtils.trans(OlapCommService.getInstance().queryList(request));
				// A query that finds no cells leaves this entry's list empty.
				if(CollectionUtils.isEmpty(cellPojoList)){
					continue;
				}

				// These ids also restart at A1000 for each entry.
				int indexInt = 1000;
				for(CellPojo cellPojo : cellPojoList){
					Map<String, Object> itemResultMap = Maps.newHashMapWithExpectedSize(6);
					valueObjectList.add(itemResultMap);

					itemResultMap.put("id", "A" + indexInt++);

					itemResultMap.put("value", cellPojo.getValueString());

					Map<String, Object> pathMap = Maps.newHashMapWithExpectedSize(7);
					pathMap.put("modelNumber", modelNumberString);
					pathMap.put("datasetNumber", dataset.getNumber());
					pathMap.put("data", cellPojo.getDimensionAndMemberStringMap());

					// left:cellType, middle:aggregationDim, right:formula
					EpmTriple<String, List<Map<String, String>>, String> cellTypeAggregationDimFormulaTriple
							= EpmActionUtils.createCellTypeAggregationDimFormulaTriple(cellPojo.getDimensionAndMemberStringMap(), modelCacheHelper, busModelIdLong);
					itemResultMap.put("cellType", cellTypeAggregationDimFormulaTriple.getLeft());
					itemResultMap.put("aggregationDim", cellTypeAggregationDimFormulaTriple.getMiddle());

					itemResultMap.put("path", pathMap);
					itemResultMap.put("description", EpmActionUtils.buildDescriptionString(cellPojo.getDimensionAndMemberStringMap(), modelCacheHelper, busModelIdLong));

					itemResultMap.put("formula", cellTypeAggregationDimFormulaTriple.getRight());
				}

			} catch (Exception e) {
				// A failure is logged per entry, so later entries are still traced.
				logger.error("DATA_TRACE_TOOL_ACTION_item_result", e);
			}
		}

		Map<String, Object> resultObjectMap = Maps.newHashMapWithExpectedSize(1);
		// The outer list keeps input order, so result i answers params entry i.
		resultObjectMap.put("result", JsonUtils.getJsonString(valueObjectListList));
		EpmLogUtils.logWhenEnable(DATA_TRACE_TOOL_ACTION, "resultObjectMap", () -> JsonUtils.getJsonString(resultObjectMap));
		return resultObjectMap;
	}

}
