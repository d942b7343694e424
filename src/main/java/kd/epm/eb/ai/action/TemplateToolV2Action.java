/*
 * Passes the raw input map to TemplateV2ServiceImpl.result and converts its output with
 * GptActionUtils.getNonEmptyStringResultMap; the action name argument is ignored.
 */
package kd.epm.eb.ai.action;

import java.io.Serializable;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.epm.eb.ai.service.TemplateV2ServiceImpl;
import kd.epm.eb.ai.utils.GptActionUtils;

/**
 * @Description: 表格模板 GPT Action（V2）
 */
public class TemplateToolV2Action implements IGPTAction, Serializable {


	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParamMap) {
		return GptActionUtils.getNonEmptyStringResultMap(new TemplateV2ServiceImpl().result(inputParamMap));
	}
}
