// Stand-in for the host platform: HTTP calls.
package kd.bos.util;
import java.util.Map;
public class HttpClientUtils {
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws java.io.IOException { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
