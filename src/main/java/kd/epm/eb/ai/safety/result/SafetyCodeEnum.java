/*
 * Outcome codes for a safety check, each pairing a string code with a localized message;
 * SafetyResult reads both to build an ErrorCode.
 */
package kd.epm.eb.ai.safety.result;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Description 安全校验结果枚举
 */
public enum SafetyCodeEnum {


    /**
     * Each message bridge is built once when the enum loads, while getMsg resolves its text again
     * on every call.
     */
    SUCCESS("200",getSuccess()),
    FAIL("500",getFail()),
    ;

    private final String code;

    private final MultiLangEnumBridge msg;

    SafetyCodeEnum(String code, MultiLangEnumBridge msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return this.msg.loadKDString();
    }


    /**
     * 方法描述：安全检查成功的多语言消息
     *
     * @return kd.epm.eb.common.enums.MultiLangEnumBridge
     */
    private static MultiLangEnumBridge getSuccess(){
        return new MultiLangEnumBridge("安全检查成功", "SafetyCodeEnum_0", "epm-eb-ai");
    }

    /**
     * 方法描述：安全检查失败的多语言消息
     *
     * @return kd.epm.eb.common.enums.MultiLangEnumBridge
     */
    private static MultiLangEnumBridge getFail(){
        return new MultiLangEnumBridge("安全检查失败", "SafetyCodeEnum_1", "epm-eb-ai");
    }


}
