// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(Map<String, Object> values) {
        this.values = new DynamicObject(values);
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Long getLong(String name) {
        return values.get(name) == null ? null : values.getLong(name);
    }
}
