/*
 * Holds one row as three JSON-mapped strings, id, number and name, with chainable setters; the
 * same three keys also appear on ScopeItem and TreeNodeItem.
 */
package kd.epm.eb.ai.vo.kwc.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RowItem {

    /**
     * 成员ID
     */
    @JsonProperty(value = "id")
    private String id;

    /**
     * 成员编码
     */
    @JsonProperty(value = "number")
    private String number;

    /**
     * 成员名称
     */
    @JsonProperty(value = "name")
    private String name;

    /**
     * All three values are strings, so an id is kept as text and never parsed as a number.
     */
    public String getId() {
        return id;
    }

    public RowItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public RowItem setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getName() {
        return name;
    }

    public RowItem setName(String name) {
        this.name = name;
        return this;
    }
}
