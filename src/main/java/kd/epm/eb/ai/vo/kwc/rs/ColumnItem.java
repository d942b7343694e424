/*
 * Describes one column as two JSON-mapped strings, a display title and a field value, with
 * chainable setters.
 */
package kd.epm.eb.ai.vo.kwc.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ColumnItem {

    /**
     * 前端展示名称
     */
    @JsonProperty(value = "title")
    private String title;

    /**
     * Set independently of title, and nothing here requires either value to be non-null.
     */
    @JsonProperty(value = "field")
    private String field;

    public String getTitle() {
        return title;
    }

    public ColumnItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getField() {
        return field;
    }

    public ColumnItem setField(String field) {
        this.field = field;
        return this;
    }

}
