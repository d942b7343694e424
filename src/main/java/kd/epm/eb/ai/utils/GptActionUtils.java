/*
 * Helpers for agent action parameters and results: one finds the page id either directly in the
 * input or inside a JSON "gaiParams" string, and two turn an Object-valued result map into a
 * String-valued one, writing non-string values as JSON.
 */
package kd.epm.eb.ai.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Map.Entry;

import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.lang3.StringUtils;

/**
 * GPT Action Utility Methods.
 */
public class GptActionUtils {
    /**
     * 从输入参数映射中获取页面ID字符串。
     *
     * @param inputParamMap 包含输入参数的映射，键为参数名，值为参数值。
     * @param <T>           输入参数值的类型。
     * @return 页面ID字符串。如果未找到，则返回null。
     */
    public static <T> String getPageIdString(Map<String, T> inputParamMap) {
        // 尝试直接从输入参数映射中获取页面ID
        String pageIdString = Convert.toStr(inputParamMap.get("PAGE_ID"));
        // 如果成功获取到页面ID，则直接返回
        if (StringUtils.isNotBlank(pageIdString)) {
            return pageIdString;
        }

        // 尝试从gaiParams中获取页面ID
        String gaiParamsString = Convert.toStr(inputParamMap.get("gaiParams"));
        // 如果gaiParams不为空，则从中提取页面ID
        if (StringUtils.isNotBlank(gaiParamsString)) {
            JsonNode pageIdJsonNode = JsonUtils.readTree(gaiParamsString).get("PAGE_ID");
            // 如果从gaiParams中提取到页面ID，则返回该ID
            if (pageIdJsonNode != null) {
                // asText turns a numeric JSON value into its text, so {"PAGE_ID":123} gives "123".
                return pageIdJsonNode.asText();
            }
        }
        // 如果既未从输入参数中获取到页面ID，也未从gaiParams中获取到页面ID，则返回null
        return null;
    }


    public static Map<String, String> getStringResultMap(Map<String, Object> resultMap) {
        Map<String, String> stringResultMap =Maps.newHashMapWithExpectedSize(resultMap.size());
        for (Entry<String, Object> entry : resultMap.entrySet()) {
            Object valueObject=entry.getValue();
            // Null values are kept as null entries and strings are copied as-is, so keys map
            // one-to-one to the input.
            if (valueObject==null||valueObject instanceof String) {
                stringResultMap.put(entry.getKey(), (String)valueObject);
            }
            else {
                stringResultMap.put(entry.getKey(), JsonUtils.getJsonString(valueObject));
            }
        }
        return stringResultMap;
    }

    public static Map<String, String> getNonEmptyStringResultMap(Map<String, Object> resultMap) {
        Map<String, String> stringResultMap =Maps.newHashMapWithExpectedSize(resultMap.size());
        for (Entry<String, Object> entry : resultMap.entrySet()) {
            Object valueObject=entry.getValue();
            // Unlike getStringResultMap, null values and empty strings drop their keys entirely; a
            // whitespace-only string such as " " is still kept because only isEmpty is checked.
            if (valueObject==null) {
                continue;
            }
            if (valueObject instanceof String) {
                String valueString=(String)valueObject;
                if (valueString.isEmpty()) {
                    continue;
                }
                stringResultMap.put(entry.getKey(), valueString);
                continue;
            }
            stringResultMap.put(entry.getKey(), JsonUtils.getNonNullAndBlankJsonString(valueObject,false,true));
        }
        return stringResultMap;
    }

}
