// Stand-in for the host platform: the outside AI agent's member matching, a small HTTP server on 127.0.0.1
// that reads the same data file as the runner.
package host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /api/dimension/matchDimensionMembers with {modelId, question, accountId} answers {"dims":[...]}: each
 * dimension of the model with the members whose number or name occurs in the question.
 */
public final class AgentServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> data;
    private final HttpServer server;

    /** Reads the data file and listens on 127.0.0.1 at the port (0 picks a free one); call start(). */
    public AgentServer(String dataFile, int port) throws IOException {
        data = MAPPER.readValue(new File(dataFile), new TypeReference<LinkedHashMap<String, Object>>() {});
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/dimension/matchDimensionMembers", this::match);
    }

    public static void main(String[] args) throws IOException {
        AgentServer agent = new AgentServer(args[0], Integer.parseInt(args[1]));
        agent.start();
        System.out.println("Agent stand-in listening on http://127.0.0.1:" + agent.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void match(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, Collections.singletonMap("message", "POST only"));
                return;
            }
            Map<String, Object> request;
            try {
                request = MAPPER.readValue(exchange.getRequestBody(), new TypeReference<LinkedHashMap<String, Object>>() {});
            } catch (IOException e) {
                reply(exchange, 400, Collections.singletonMap("message", "Bad JSON: " + e.getMessage()));
                return;
            }
            String question = String.valueOf(request.getOrDefault("question", ""));
            List<Map<String, Object>> dims = new ArrayList<>();
            for (Map<String, Object> dimension : rows("epm_dimension")) {
                if (!same(id(dimension.get("model")), request.get("modelId"))) {
                    continue;
                }
                List<Map<String, Object>> members = new ArrayList<>();
                for (Map<String, Object> member : rows(String.valueOf(dimension.get("membermodel")))) {
                    if (same(id(member.get("dimension")), dimension.get("id")) && (occurs(question, member.get("number")) || occurs(question, member.get("name")))) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("memberNumber", member.get("number"));
                        item.put("memberName", member.get("name"));
                        item.put("memberSimpleName", member.get("simplename"));
                        item.put("description", member.get("description"));
                        members.add(item);
                    }
                }
                if (!members.isEmpty()) {
                    Map<String, Object> dim = new LinkedHashMap<>();
                    dim.put("dimNumber", dimension.get("number"));
                    dim.put("dimName", dimension.get("name"));
                    dim.put("members", members);
                    dims.add(dim);
                }
            }
            reply(exchange, 200, Collections.singletonMap("dims", dims));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String entity) {
        Object rows = data.get(entity);
        return rows instanceof List ? (List<Map<String, Object>>) rows : Collections.emptyList();
    }

    private static Object id(Object reference) {
        return reference instanceof Map ? ((Map<?, ?>) reference).get("id") : reference;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean occurs(String question, Object text) {
        return text instanceof String && !((String) text).isBlank() && question.contains((String) text);
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
