// Stand-in for the host platform: object serialization to text (Java serialization in Base64, as
// SerializationUtils.serializeToBase64 writes it).
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

public class ObjectSerialUtil {

    public static Object deSerializedBytes(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
