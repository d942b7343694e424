// Stand-in for the host platform: object serialization to text.
package kd.epm.eb.common.utils;
public class ObjectSerialUtil {
    public static Object deSerializedBytes(String text) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
