// Stand-in for the host platform: one row read from the store, by field name.
package kd.bos.dataentity.entity;

import java.util.Map;

import host.Store;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Unlike the platform, which returns the referenced DynamicObject, this stub returns a nested
     * object's id.
     */
    public Object get(String name) {
        Object value = values.get(name);
        return value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? Store.decimal(value).toPlainString() : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null || String.valueOf(value).isBlank() ? 0L : Store.decimal(value).longValue();
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}
