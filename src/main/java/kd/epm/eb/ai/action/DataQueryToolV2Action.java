/*
 * Passes the raw input map to DataQueryV2ServiceImpl.result and converts its output with
 * GptActionUtils.getNonEmptyStringResultMap; the action name argument is not used.
 */
package kd.epm.eb.ai.action;

import java.io.Serializable;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.epm.eb.ai.service.DataQueryV2ServiceImpl;
import kd.epm.eb.ai.utils.GptActionUtils;

/**
 * @Description: 数据查询 GPT Action（V2）
 */
public class DataQueryToolV2Action implements IGPTAction, Serializable {

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParamMap) {
		return GptActionUtils.getNonEmptyStringResultMap(new DataQueryV2ServiceImpl().result(inputParamMap));
	}
}
