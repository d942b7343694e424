/*
 * Passes the raw input map to TemplateV3ServiceImpl.result and converts its output with
 * GptActionUtils.getNonEmptyStringResultMap; the action name argument is ignored.
 */
package kd.epm.eb.ai.action;

import java.io.Serializable;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.epm.eb.ai.service.TemplateV3ServiceImpl;
import kd.epm.eb.ai.utils.GptActionUtils;

/**
 * @Description: 表格模板 GPT Action（V3）
 */
public class TemplateToolV3Action implements IGPTAction, Serializable {


	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> inputParamMap) {
		return GptActionUtils.getNonEmptyStringResultMap(new TemplateV3ServiceImpl().result(inputParamMap));
	}
}
