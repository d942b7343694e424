/*
 * Shapes results for externally exposed endpoints into plain maps. getDataResultMap wraps a value
 * under "data", getResultMap turns an arbitrary object into a map, and getFinalResultMap runs a
 * supplier and adds "error_code" and "error_message" entries. On success both entries are empty
 * strings. On failure the map holds only those two entries, filled from the thrown exception or
 * the caller's defaults.
 */
package kd.epm.eb.ai.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 对外提供接口的公共方法类
 */
public class EbV3ApiHelper {
    
    private static final Log log = LogFactory.getLog(EbV3ApiHelper.class);
    
    private static final String EB_API_HELPER = "EB_API_HELPER";
    
    private static final TypeReference<Map<String, Object>> MAP_TYPE_REF = new TypeReference<Map<String, Object>>(){};
    private static final TypeReference<List<Map<String, Object>>> LIST_MAP_TYPE_REF = new TypeReference<List<Map<String, Object>>>(){};
    
    /**
     * Produces a one-entry map; a null data value is stored as a null under "data".
     */
    public static <T> Map<String, Object> getDataResultMap(T data) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(1);
        result.put("data", data);
        return result;
    }

    /**
     * Null is returned as null and an existing Map is returned unchanged through an unchecked
     * cast. Any other object is converted to a map through JsonUtils.
     */
    public static Map<String, Object> getResultMap(Object data) {
        return (data != null && (!(data instanceof Map<?, ?>))) ?
                JsonUtils.convertValueNonNullAndBlank(data, MAP_TYPE_REF) :
                (Map<String, Object>)data;
    }
    
    public static Map<String, Object> getFinalResultMap(Supplier<Map<String, Object>> sup, String error_code, String error_message) {
        Map<String, Object> result;
        try {
            Map<String, Object> supResult = sup.get();
            // The supplier's entries are copied into a LinkedHashMap, keeping their order. An
            // empty or null result gives a fresh map holding only the two error keys.
            result = (supResult == null || supResult.isEmpty()) ? Maps.newHashMapWithExpectedSize(2) : new LinkedHashMap<>(supResult);
            // Both keys are written after the copy, so they overwrite any same-named entries from
            // the supplier.
            result.put("error_code", "");
            result.put("error_message", "");
            return result;
        } catch (Throwable throwable) {
            log.error("[{}][getFinalResultMap][ERROR]", EB_API_HELPER, throwable);
            String errorMsg = null;
            // For KDBizException, a non-blank ErrorCode message and code take priority over the
            // throwable's own message and the caller's error_code.
            if (throwable instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) throwable;
                ErrorCode errorCode = kdBizException.getErrorCode();
                if (errorCode != null) {
                    String errorCodeMsg = errorCode.getMessage();
                    if (StringUtils.isNotBlank(errorCodeMsg)) {
                        errorMsg = errorCodeMsg;
                    }
                    String errorCodeString = errorCode.getCode();
                    if (StringUtils.isNotBlank(errorCodeString)) {
                        error_code = errorCodeString;
                    }
                }
            }
            // Message precedence is ErrorCode message, then the throwable's message, then the
            // caller's error_message. For example, a plain exception with no message yields the
            // caller's error_code and error_message.
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = throwable.getMessage();
            }
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = error_message;
            }
            result = Maps.newHashMapWithExpectedSize(2);
            result.put("error_code", error_code);
            result.put("error_message", errorMsg);
        }
        return result;
    }
    
    
}
