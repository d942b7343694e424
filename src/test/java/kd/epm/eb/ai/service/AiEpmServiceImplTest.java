/*
 * Checks AiEpmServiceImpl.forward, which posts a params map as JSON to the "url" it contains,
 * sends the "headers" entries as request headers, and wraps the outcome in a ResponsePojo with
 * status, data and message. Before each test, a local HttpServer is started that echoes the
 * X-Token header and the request body, and is stopped after. A missing url or a non-2xx status
 * becomes a false status with a message instead of an exception.
 */
package kd.epm.eb.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.SampleData;

class AiEpmServiceImplTest {

    private HttpServer server;
    private String baseUrl;

    @BeforeEach
    void start() throws IOException {
        SampleData.load();
        // Port 0 lets the system choose a free port, which is then read back into baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the token header and the body it received; /fail answers with status 500.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // If the request had no X-Token header, getFirst returns null and the answer would
            // start with "null|".
            byte[] answer = (exchange.getRequestHeaders().getFirst("X-Token") + "|" + body).getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so it is sent as the fixed content length
            // before the body is written.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // stop(0) shuts the server down at once, so the next test binds a new one.
        server.stop(0);
    }

    @Test
    void forwardPostsTheParamsWithTheHeaders() {
        Map<String, Object> params = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so the JSON body has url, headers and question in
        // a known order that can be compared as an exact string.
        params.put("url", baseUrl + "/echo");
        params.put("headers", Map.of("X-Token", "abc"));
        params.put("question", "利润");
        AiEpmServiceImpl.ResponsePojo response = new AiEpmServiceImpl().forward(params);
        assertEquals(true, response.getStatus());
        // The whole params map, url and headers included, is posted as the body; it is not
        // stripped of the keys that steer the call.
        assertEquals("abc|{\"url\":\"" + baseUrl + "/echo\",\"headers\":{\"X-Token\":\"abc\"},\"question\":\"利润\"}", response.getData());
    }

    @Test
    void missingUrlAndFailedStatusGiveMessages() {
        AiEpmServiceImpl.ResponsePojo noUrl = new AiEpmServiceImpl().forward(Map.of("headers", Map.of("X-Token", "abc")));
        assertEquals(false, noUrl.getStatus());
        // Without a url, no request is made and the status is false.
        assertEquals("[EPIC_SAAS_ERROR]URL is blank.", noUrl.getMessage());

        AiEpmServiceImpl.ResponsePojo failed = new AiEpmServiceImpl().forward(Map.of("url", baseUrl + "/fail"));
        assertEquals(false, failed.getStatus());
        // A 500 answer sets status false and gives the status code in the message instead of the
        // body.
        assertEquals("[EPIC_SAAS_ERROR]HTTP request failed with status: 500", failed.getMessage());
    }
}
