// Stand-in for the host platform: HTTP calls.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.epm.eb.common.utils.base.JsonUtils;

public class HttpClientUtils {

    /** POSTs the body as JSON with the headers and returns the response body; a status outside 2xx is an IOException. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        HttpPost post = new HttpPost(url);
        if (header != null) {
            header.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(JsonUtils.getJsonString(body), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url + (text == null || text.isEmpty() ? "" : ": " + text));
            }
            return text;
        }
    }
}
