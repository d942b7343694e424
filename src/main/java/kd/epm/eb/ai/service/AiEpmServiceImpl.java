/*
 * Forwards a request described by a parameter map to an external URL as an HTTP POST and wraps the
 * outcome in a ResponsePojo. forward copies url, headers and debug from the map into a RequestPojo
 * and serializes the whole map as the JSON body. Inner.forward then performs the call, reads the
 * response as UTF-8 text and closes every resource. A blank URL, a non-200 status or any Throwable
 * becomes a result with status false and a message prefixed "[EPIC_SAAS_ERROR]"; success gives
 * status true with the raw response text as data.
 */
package kd.epm.eb.ai.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class AiEpmServiceImpl {
    private static final Log logger = LogFactory.getLog(AiEpmServiceImpl.class);
    /**
     * Prefix for debug log lines, joined directly to the step text.
     */
    public static final String AI_EPM_SERVICE = "AI_EPM_SERVICE";

    /**
     * 转发请求
     *
     * @param params 参数
     * @return {@link ResponsePojo }
     */
    public ResponsePojo forward(Map<String, Object> params) {
        // The "url" value must be a String; any other non-null type makes this cast throw here,
        // outside Inner's catch.
        RequestPojo requestPojo = new RequestPojo();
        requestPojo.setUrl((String) params.get("url"));
        // 设置请求头
        Object headers = params.get("headers");
        if (headers != null) {
            // Round-tripping through JSON accepts headers given as a Map or any object that
            // serializes to a JSON object; a headers value that is itself a string becomes a text
            // node and is ignored.
            JsonNode jsonNode = JsonUtils.readTree(JsonUtils.getJsonString(headers));
            // Only a non-empty JSON object is used; arrays, scalars and {} leave headers unset, so
            // no custom headers are sent.
            if(!jsonNode.isEmpty() && jsonNode instanceof ObjectNode) {
                Map<String, String> headersMap = new LinkedHashMap<>(16);
                // Values are flattened with asText, so {"Accept":"text/plain"} becomes
                // Accept=text/plain, while nested object or array values become empty text;
                // LinkedHashMap keeps input order.
                jsonNode.fields().forEachRemaining(entry -> headersMap.put(entry.getKey(), entry.getValue().asText()));
                requestPojo.setHeaders(headersMap);
            }
        }
        // 设置请求体
        requestPojo.setBody(JsonUtils.getJsonString(params));

        // 设置是否开启日志
        requestPojo.setDebug(Boolean.TRUE.equals(params.get("debug")));

        // The body now holds the entire params map, url, headers and debug keys included, and
        // debug is on only for an actual Boolean true, not the string "true".
        return Inner.forward(requestPojo);
    }

    /**
     * Internal carrier between forward and Inner.forward; setters return this so calls can be
     * chained.
     */
    private static class RequestPojo {
        /**
         * 请求URL
         */
        private String url;
        /**
         * 请求头
         */
        private Map<String, String> headers;
        /**
         * 请求体
         */
        private String body;
        /**
         * 是否开启日志
         */
        private Boolean debug;

        public String getUrl() {
            return url;
        }

        public RequestPojo setUrl(String url) {
            this.url = url;
            return this;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public RequestPojo setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public String getBody() {
            return body;
        }

        public RequestPojo setBody(String body) {
            this.body = body;
            return this;
        }

        public Boolean getDebug() {
            return debug;
        }

        public RequestPojo setDebug(Boolean debug) {
            this.debug = debug;
            return this;
        }
    }

    /**
     * 响应体POJO
     *
     */
    public static class ResponsePojo {

        /**
         * 错误码
         */
        private String errorCode;
        /**
         * 是否成功
         */
        private Boolean status;
        /**
         * 响应消息
         */
        private String message;
        /**
         * 响应数据
         */
        private Object data;

        public String getErrorCode() {
            return errorCode;
        }

        public ResponsePojo setErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * True only for a 200 response read in full; false for every handled failure.
         */
        public Boolean getStatus() {
            return status;
        }

        public ResponsePojo setStatus(Boolean status) {
            this.status = status;
            return this;
        }

        public String getMessage() {
            return message;
        }

        public ResponsePojo setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * On success, the response body as a String; on failure it stays null and message carries
         * the reason.
         */
        public Object getData() {
            return data;
        }

        public ResponsePojo setData(Object data) {
            this.data = data;
            return this;
        }
    }

    private static class Inner {
        /**
         * forward
         *
         * @param requestPojo 请求体POJO
         * @return {@link ResponsePojo }
         */
        public static ResponsePojo forward(RequestPojo requestPojo) {
            // Resources start as null so the finally block closes only those actually opened
            // before an early return or exception.
            CloseableHttpClient closeableHttpClient = null;
            CloseableHttpResponse closeableHttpResponse = null;
            InputStream inputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            // Declared outside try so the catch block knows whether to log and keep the full error
            // text.
            boolean debugBoolean = false;
            try {
                debugBoolean = Boolean.TRUE.equals(requestPojo.getDebug());
                if(debugBoolean) {
                    logger.info("HTTP Request: " + JsonUtils.getJsonString(requestPojo));
                }
                // Checked before the client is created, so a blank or null URL returns without
                // opening any connection.
                if(StringUtils.isBlank(requestPojo.getUrl())) {
                    return fail("[EPIC_SAAS_ERROR]URL is blank.");
                }
                // 创建 CloseableHttpClient 实例
                closeableHttpClient = HttpClients.createDefault();
                // 创建 HttpPost 对象并设置 URL
                HttpPost httpPost = new HttpPost(requestPojo.getUrl());
                // 设置请求头
                if (MapUtils.isNotEmpty(requestPojo.getHeaders())) {
                    requestPojo.getHeaders().forEach((k, v) -> httpPost.setHeader(k, v));
                }
                // 设置请求体
                String bodyString = requestPojo.getBody();
                if (bodyString != null) {
                    // Encoded as UTF-8; this StringEntity constructor sets a text/plain content
                    // type, so a JSON content type has to come through the headers.
                    httpPost.setEntity(new StringEntity(bodyString, StandardCharsets.UTF_8));
                }
                // 执行请求并获取响应
                if(debugBoolean) {
                    logger.info(AI_EPM_SERVICE + "execute");
                }
                closeableHttpResponse = closeableHttpClient.execute(httpPost);
                if(debugBoolean) {
                    logger.info(AI_EPM_SERVICE + "deal response");
                }
                // 处理响应状态码
                int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
                // Only exactly 200 counts as success; 201 or 204, for example, return a failure
                // naming the status and the body is not read.
                if (statusCode != 200) {
                    return fail("[EPIC_SAAS_ERROR]HTTP request failed with status: " + statusCode);
                }
                // 处理响应实体
                inputStream = closeableHttpResponse.getEntity().getContent();
                // The body is buffered fully before decoding, so a multi-byte UTF-8 character
                // split across two reads still decodes intact.
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                // Reads up to 1024 bytes per pass until read returns -1; a 3000-byte body takes
                // three reads of data.
                while ((length = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, length);
                }
                // 获取字符串值
                String resultString = byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
                if(debugBoolean) {
                    logger.info(AI_EPM_SERVICE + "result:" + resultString);
                }
                return success(resultString);
            } catch (Throwable e) {
                // Catching Throwable means even Errors come back as a failed result; with debug
                // on, the error is logged with its stack and its text is kept whole.
                if(debugBoolean) {
                    logger.error(AI_EPM_SERVICE + "[EPIC_SAAS_ERROR]", e);
                    return fail("[EPIC_SAAS_ERROR]" + getExceptionString(e, null));
                } else {
                    // The 300-character cap applies only when the exception has no message; a
                    // non-null message is returned whole regardless of length.
                    return fail("[EPIC_SAAS_ERROR]" + getExceptionString(e, 300));
                }
            } finally {
                // 关闭资源
                close(byteArrayOutputStream);
                // Closed in reverse order of opening; close swallows exceptions, so one failing
                // close does not skip the rest.
                close(inputStream);
                close(closeableHttpResponse);
                close(closeableHttpClient);
            }
        }

        /**
         * 失败
         *
         * @param errorMessageString 错误消息
         * @return {@link ResponsePojo }
         */
        private static ResponsePojo fail(String errorMessageString) {
            return new ResponsePojo().setStatus(false).setMessage(errorMessageString);
        }

        /**
         *  成功
         *
         * @param dataString 数据
         * @return {@link ResponsePojo }
         */
        private static ResponsePojo success(String dataString) {
            return new ResponsePojo().setStatus(true).setData(dataString);
        }

        /**
         * 关闭
         *
         * @param closeable 可关闭资源
         */
        private static void close(Closeable closeable) {
            // Null-tolerant so the finally block can pass resources that were never opened.
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        /**
         * 获取异常字符串
         *
         * @param throwable 异常
         * @param maxLengthInteger 长度
         * @return {@link String }
         */
        private static String getExceptionString(Throwable throwable, Integer maxLengthInteger) {
            if (throwable == null) {
                return "";
            }
            String messageString = throwable.getMessage();
            // A non-null message wins and is never truncated; the stack trace is used only when
            // there is no message.
            if (messageString != null) {
                return messageString;
            }
            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String stackTraceString = stringWriter.toString();
            // Example: a 1200-character trace with a cap of 300 keeps its first 300 characters
            // plus the localized truncation note; a null cap, used in debug mode, returns it
            // whole.
            if (maxLengthInteger != null && stackTraceString.length() > maxLengthInteger) {
                return ResManager.loadResFormat("%1$s...【异常信息已截断】", "AiEpmServiceImpl_1", "epm-eb-ai",
                        stackTraceString.substring(0, maxLengthInteger));
            }
            return stackTraceString;
        }
    }

}
