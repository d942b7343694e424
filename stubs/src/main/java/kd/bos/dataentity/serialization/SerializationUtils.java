// Stand-in for the host platform: JSON and Base64 object serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.epm.eb.common.utils.base.JsonUtils;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JsonUtils.readValue(json, type);
    }

    public static String toJsonString(Object object) {
        return JsonUtils.getJsonString(object);
    }

    public static String serializeToBase64(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
