// Stand-in for the host platform: loads the data file, then answers calls read from standard input,
// one JSON array ["<class>", "<method or action>", arg, ...] a line, with one line of JSON each.
package host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.utils.base.JsonUtils;

public class Runner {

    public static void main(String[] args) throws Exception {
        Store.load(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(answer(line));
                System.out.flush();
            }
        }
    }

    /** The result of one call as JSON, or the exception's class and message. */
    public static String answer(String line) {
        ObjectMapper mapper = JsonUtils.mapper();
        try {
            return mapper.writeValueAsString(call(mapper.readTree(line)));
        } catch (Throwable throwable) {
            Throwable cause = throwable instanceof InvocationTargetException ? throwable.getCause() : throwable;
            Map<String, String> error = new LinkedHashMap<>();
            error.put("exception", cause.getClass().getName());
            error.put("message", cause.getMessage());
            return JsonUtils.getJsonString(error);
        }
    }

    private static Object call(JsonNode call) throws Exception {
        ObjectMapper mapper = JsonUtils.mapper();
        Object target = Class.forName(call.get(0).asText()).getDeclaredConstructor().newInstance();
        String name = call.get(1).asText();
        JsonNode firstArg = call.size() > 2 ? call.get(2) : mapper.createObjectNode();
        if (target instanceof IGPTAction) {
            Map<String, String> params = new LinkedHashMap<>();
            firstArg.fields().forEachRemaining(field ->
                    params.put(field.getKey(), field.getValue().isTextual() ? field.getValue().asText() : field.getValue().toString()));
            return ((IGPTAction) target).invokeAction(name, params);
        }
        if (target instanceof AbstractFormPlugin) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setPageId("page-" + System.nanoTime());
            firstArg.fields().forEachRemaining(field ->
                    parameter.setCustomParam(field.getKey(), mapper.convertValue(field.getValue(), Object.class)));
            FormView view = new FormView(parameter);
            AbstractFormPlugin plugin = (AbstractFormPlugin) target;
            plugin.setView(view);
            plugin.afterBindData(new EventObject(view));
            return view.getShownForms();
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == call.size() - 2) {
                Object[] values = new Object[method.getParameterCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = mapper.convertValue(call.get(i + 2), mapper.constructType(method.getGenericParameterTypes()[i]));
                }
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(name + " with " + (call.size() - 2) + " arguments");
    }
}
