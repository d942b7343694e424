/*
 * Immutable pairing of a checked object with its SafetyCodeEnum outcome, from which callers read
 * the object back or build an error.
 */
package kd.epm.eb.ai.safety.result;

import kd.bos.exception.ErrorCode;

/**
 * @Description 安全校验结果
 */
public class SafetyResult<T> {

    private final T object;

    private final SafetyCodeEnum safetyCode;

    public SafetyResult (T object, SafetyCodeEnum safetyCode) {
        this.object = object;
        this.safetyCode = safetyCode;
    }

    public T getObject() {
        return object;
    }

    public SafetyCodeEnum getSafetyCode () {
        return safetyCode;
    }

    /**
     * 方法描述：获取错误码
     *
     * @return kd.bos.exception.ErrorCode
     */
    public ErrorCode getErrorCode(){
        // The ErrorCode takes the enum's code string, for example "500" for FAIL, together with
        // its localized message.
        return new ErrorCode(this.safetyCode.getCode(), this.getSafetyMessage());
    }

    /**
     * 方法描述：获取报错信息
     *
     * @return java.lang.String
     */
    public String getSafetyMessage(){
        return this.safetyCode.getMsg();
    }

}
