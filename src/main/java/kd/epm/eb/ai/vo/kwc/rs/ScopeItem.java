/*
 * Holds one dimension's id, name and number as JSON-mapped strings, with setters that return the
 * instance for chaining.
 */
package kd.epm.eb.ai.vo.kwc.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScopeItem {
    /**
     * 维度ID
     */
    @JsonProperty(value = "id")
    private String id;

    /**
     * 维度名称
     */
    @JsonProperty(value = "name")
    private String name;

    /**
     * 维度编码
     */
    @JsonProperty(value = "number")
    private String number;

    /**
     * Values are matched to JSON keys by name, so the declaration order of the fields does not
     * affect reading.
     */
    public String getId() {
        return id;
    }

    public ScopeItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public ScopeItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public ScopeItem setNumber(String number) {
        this.number = number;
        return this;
    }
}
