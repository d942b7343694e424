/*
 * Passes the raw input map to DataQueryV3ServiceImpl.result and converts its output with
 * GptActionUtils.getNonEmptyStringResultMap; the action name argument is not used.
 */
package kd.epm.eb.ai.action;

import java.io.Serializable;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.epm.eb.ai.service.DataQueryV3ServiceImpl;
import kd.epm.eb.ai.utils.GptActionUtils;

/**
 * @Description: 数据查询 GPT Action（V3）
 */
public class DataQueryToolV3Action implements IGPTAction, Serializable {

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParamMap) {
		return GptActionUtils.getNonEmptyStringResultMap(new DataQueryV3ServiceImpl().result(inputParamMap));
	}
}
