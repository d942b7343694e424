// Stand-in for the host platform: JSON conversions with Jackson.
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    public static String getJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** JSON that leaves out null values, and blank texts when ignoreBlankBoolean is set. */
    public static String getNonNullAndBlankJsonString(Object object, boolean prettyBoolean, boolean ignoreBlankBoolean) {
        try {
            JsonNode tree = prune(MAPPER.valueToTree(object), ignoreBlankBoolean);
            return prettyBoolean ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(tree) : MAPPER.writeValueAsString(tree);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T convertValueNonNullAndBlank(Object object, TypeReference<T> typeReference) {
        return MAPPER.convertValue(prune(MAPPER.valueToTree(object), true), typeReference);
    }

    public static <T> T readValue(String json, TypeReference<T> typeReference) {
        try {
            return MAPPER.readValue(json, typeReference);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T readValue(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T convertValue(Object object, Class<T> type) {
        return MAPPER.convertValue(object, type);
    }

    private static JsonNode prune(JsonNode node, boolean ignoreBlankBoolean) {
        if (node instanceof ObjectNode) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                JsonNode value = fields.next().getValue();
                if (value.isNull() || (ignoreBlankBoolean && value.isTextual() && value.asText().isBlank())) {
                    fields.remove();
                } else {
                    prune(value, ignoreBlankBoolean);
                }
            }
        } else if (node instanceof ArrayNode) {
            node.forEach(item -> prune(item, ignoreBlankBoolean));
        }
        return node;
    }
}
