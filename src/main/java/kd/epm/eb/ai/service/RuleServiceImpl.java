/*
 * Returns the rule chain for a parameter map: it rejects a null map, logs the map as JSON through
 * EpmLogUtils, passes it through Safety, asks RuleChain for the chain, passes that list through
 * Safety too and returns it. Any non-SUCCESS check becomes a KDBizException carrying the result's
 * code and message.
 */
package kd.epm.eb.ai.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.ai.safety.Safety;
import kd.epm.eb.ai.safety.result.SafetyCodeEnum;
import kd.epm.eb.ai.safety.result.SafetyResult;
import kd.epm.eb.ai.service.rule.RuleChain;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RuleServiceImpl {
    public static final Log log = LogFactory.getLog(RuleServiceImpl.class);
    public static final String RULE_ANALYSE_SERVICE = "RULE_ANALYSE_SERVICE";

    /**
     * 方法描述： 获取实例对象方法
     *
     * @return kd.epm.eb.ai.service.RuleServiceImpl
     */
    public static RuleServiceImpl get() {
        // A new stateless instance on every call.
        return new RuleServiceImpl();
    }

    public List<Map<String,Object>> getChainByNumber(Map<String,Object> param){

        if(param == null){
            throw new KDBizException(ResManager.loadResFormat("入参为空，请检查。", "DataQueryToolAction_1", "epm-eb-ai"));
        }
        EpmLogUtils.logWhenEnable(RULE_ANALYSE_SERVICE,"inputParamMap",() -> JsonUtils.getJsonString(param));
        SafetyResult <Map<String, Object>> paramResult = Safety.<Map <String, Object>>get().check(param);
        if (paramResult.getSafetyCode() != SafetyCodeEnum.SUCCESS) {
            throw new KDBizException(paramResult.getErrorCode());
        }
        // getChain runs before the check, so any exception it throws propagates unchanged; the
        // shown Safety check then returns that same list with SUCCESS.
        SafetyResult<List<Map<String,Object>>> result = Safety.<List<Map<String,Object>>>get().check(RuleChain.get().getChain(param));
        if (result.getSafetyCode() != SafetyCodeEnum.SUCCESS) {
            throw new KDBizException(result.getErrorCode());
        }
        return result.getObject();
    }

}
