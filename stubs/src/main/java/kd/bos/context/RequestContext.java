// Stand-in for the host platform: the current request's user, account and trace id, read from the
// store's "context" object.
package kd.bos.context;

import java.util.Map;

import host.Store;

public class RequestContext {

    private final Map<String, Object> values;

    private RequestContext(Map<String, Object> values) {
        this.values = values;
    }

    public static RequestContext get() {
        return new RequestContext(Store.get().context());
    }

    public String getUserId() {
        Object value = values.get("userId");
        return value == null ? null : String.valueOf(value);
    }

    public String getAccountId() {
        Object value = values.get("accountId");
        return value == null ? null : String.valueOf(value);
    }

    public String getTraceId() {
        Object value = values.get("traceId");
        return value == null ? null : String.valueOf(value);
    }
}
