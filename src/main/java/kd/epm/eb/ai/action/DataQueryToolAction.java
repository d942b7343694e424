/*
 * Answers a GPT data-query call by reading the JSON under "params", merging its "data" list into
 * one member set per dimension, and passing the arguments to ShrekServiceImpl.queryData. The first
 * row returned is the dimension header, and every later row is one cell. Each cell becomes a map
 * holding its value, path, cell type, aggregation dimensions, description and formula. The list is
 * returned as a JSON string under "result", which invokeAction turns into the string map through
 * GptActionUtils.getStringResultMap.
 */
package kd.epm.eb.ai.action;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.sdk.epm.eb.mservice.data.ShrekServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据查询 GPT Action
 */
public class DataQueryToolAction implements IGPTAction, Serializable {

	private static final Log logger = LogFactory.getLog(DataQueryToolAction.class);
	public static final String DATA_QUERY_TOOL_ACTION = "DATA_QUERY_TOOL_ACTION";

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParamMap) {
		EpmLogUtils.logWhenEnable(DATA_QUERY_TOOL_ACTION, "inputParamMap", () -> JsonUtils.getJsonString(inputParamMap));
		return GptActionUtils.getStringResultMap(this.dataQuery(inputParamMap));
	}


	public Map<String, Object> dataQuery(Map<String, String> inputParamMap) {

		// The input map carries the model output under "params", and that JSON wraps the real
		// arguments in a nested "params" object, so the key is read twice.
		String promptOutputString = inputParamMap.get("params");

		if(StringUtils.isBlank(promptOutputString)) {
			throw new KDBizException(ResManager.loadResFormat("入参为空，请检查。", "DataQueryToolAction_1", "epm-eb-ai"));
		}

		Map<String, Object> params;
		try {
			params = JsonUtils.readValue(promptOutputString, new TypeReference<Map<String, Object>>() {});
			// If the nested "params" is absent or is not a JSON object, this line or the next
			// throws. The catch below then reports that as bad input.
			params = (Map<String, Object>)params.get("params");

			Object dataObject = params.get("data");
			// Only a list form of "data" is rewritten; any other form reaches queryData unchanged.
			if(dataObject instanceof List) {
				List<Map<String, String>> originDataMapList = (List<Map<String, String>>)dataObject;

				// Example: [{"Account":"A1","Entity":"E1"},{"Account":"A2","Entity":"E1"}] becomes
				// {"Account":{"A1","A2"},"Entity":{"E1"}}, so duplicates collapse and the pairing
				// of members within one row is lost.
				Map<String, Set<String>> dataMap = new HashMap<>(16);
				for(Map<String, String> originDataMap : originDataMapList) {

					for(Map.Entry<String, String> originDataMapEntry : originDataMap.entrySet()) {
						dataMap.computeIfAbsent(originDataMapEntry.getKey(), v -> new HashSet<>(1))
								.add(originDataMapEntry.getValue());
					}
				}

				params.put("data", dataMap);
			}

		} catch (Exception e) {
			// Any parse or cast failure is logged with its cause and rethrown with one generic
			// message.
			logger.error(DATA_QUERY_TOOL_ACTION, e);
			throw new KDBizException(ResManager.loadResFormat("入参不正确，请检查。", "DataQueryToolAction_2", "epm-eb-ai"));
		}

		Map<String, Object> resultObjectMap = Maps.newHashMapWithExpectedSize(1);

		List<Object[]> dataObjectArrayList = new ShrekServiceImpl().queryData(params);
		EpmLogUtils.logWhenEnable(DATA_QUERY_TOOL_ACTION, "dataObjectArrayList", () -> JsonUtils.getJsonString(dataObjectArrayList));

		// A single row is only the header, so there are no cells; the result is an empty JSON list
		// and the model lookups below are skipped.
		if(CollectionUtils.isEmpty(dataObjectArrayList) || dataObjectArrayList.size() == 1){
			resultObjectMap.put("result", JsonUtils.getJsonString(Collections.emptyList()));
			return resultObjectMap;
		}

		// The model, dataset and business model are resolved once and shared by every row below.
		IModelCacheHelper modelCacheHelper = EpmActionUtils.getModelCacheByModelNumber(params.get("modelNumber"));
		String modelNumberString = modelCacheHelper.getModelobj().getNumber();
		Dataset dataSet = EpmActionUtils.getDatasetByDatasetNumber(modelCacheHelper, params.get("datasetNumber"));
		Long busModelLong = modelCacheHelper.getBusModelByDataSet(dataSet.getId());

		// The header lists only dimension numbers, while each data row has the value at index 0
		// and members from index 1. Example: header ["Account","Entity"] and row [100,"A1","E1"]
		// give value "100" and data {Account:A1, Entity:E1}.
		List<String> dimensionNumberStringList = Arrays.stream(dataObjectArrayList.get(0)).map(item -> (String)item).collect(Collectors.toList());

		List<Map<String, Object>> valueObjectList = new ArrayList<>(dataObjectArrayList.size() - 1);
		for(int i = 1; i < dataObjectArrayList.size(); i++) {

			Object[] dataObjectArray = dataObjectArrayList.get(i);

			Map<String, Object> itemValueObject = Maps.newHashMapWithExpectedSize(3);
			// The entry is added before it is filled, so a failure inside the try leaves a partly
			// filled entry in the list rather than dropping the row.
			valueObjectList.add(itemValueObject);

			try {
				itemValueObject.put("value", Convert.toStr(dataObjectArray[0]));

				Map<String, Object> pathMap = Maps.newHashMapWithExpectedSize(3);
				itemValueObject.put("path", pathMap);

				pathMap.put("modelNumber", modelNumberString);
				pathMap.put("datasetNumber", dataSet.getNumber());

				Map<String, String> cellDimNumberToMemberNumberMap = Maps.newHashMapWithExpectedSize(dimensionNumberStringList.size());
				for(int j = 1; j < dataObjectArray.length; j++){
					cellDimNumberToMemberNumberMap.put(dimensionNumberStringList.get(j - 1), (String)dataObjectArray[j]);
				}
				pathMap.put("data", cellDimNumberToMemberNumberMap);

				// left:cellType, middle:aggregationDim, right:formula
				EpmTriple<String, List<Map<String, String>>, String> cellTypeAggregationDimFormulaTriple
						= EpmActionUtils.createCellTypeAggregationDimFormulaTriple(cellDimNumberToMemberNumberMap, modelCacheHelper, busModelLong);
				itemValueObject.put("cellType", cellTypeAggregationDimFormulaTriple.getLeft());
				itemValueObject.put("aggregationDim", cellTypeAggregationDimFormulaTriple.getMiddle());

				itemValueObject.put("description", EpmActionUtils.buildDescriptionString(cellDimNumberToMemberNumberMap, modelCacheHelper, busModelLong));

				itemValueObject.put("formula", cellTypeAggregationDimFormulaTriple.getRight());

			} catch (Exception e) {
				// A failing row is only logged, so the remaining rows are still converted.
				logger.error("DATA_QUERY_TOOL_ACTION_item_result", e);
			}
		}

		// The whole list is serialized into one string, so the caller receives text, not
		// structured objects.
		resultObjectMap.put("result", JsonUtils.getJsonString(valueObjectList));
		EpmLogUtils.logWhenEnable(DATA_QUERY_TOOL_ACTION, "resultObjectMap", () -> JsonUtils.getJsonString(resultObjectMap));

		return resultObjectMap;
	}
}
