/*
 * Base pre-check for values of type T; by default check wraps the object unchanged in a SUCCESS
 * SafetyResult without inspecting it.
 */
package kd.epm.eb.ai.safety;

import kd.epm.eb.ai.safety.result.SafetyCodeEnum;
import kd.epm.eb.ai.safety.result.SafetyResult;

/**
 * @Description 安全校验抽象类
 */
public abstract class AbstractSafety<T>{

    /**
     * 方法描述：前置校验
     *
     * @param object 待处理对象
     * @return kd.epm.eb.ai.safety.result.SafetyResult
     */
    public SafetyResult<T> check(T object){
        return new SafetyResult<>(object, SafetyCodeEnum.SUCCESS);
    }

}
