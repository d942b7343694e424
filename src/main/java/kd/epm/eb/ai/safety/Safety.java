/*
 * Concrete pre-check obtained through get(); check defers entirely to the base class, so every
 * object passes with code SUCCESS.
 */
package kd.epm.eb.ai.safety;

import kd.epm.eb.ai.safety.result.SafetyResult;

/**
 * @Description 安全防护前置类
 */
public class Safety<T> extends AbstractSafety<T> {

    public static<T> Safety<T> get(){
        return new Safety<>();
    }

    /**
     * 方法描述：前置校验
     *
     * @param object 待处理对象
     * @return kd.epm.eb.ai.safety.result.SafetyResult
     */
    @Override
    public SafetyResult<T> check (T object) {
        //执行抽象方法中的校验
        return super.check(object);
    }


}
