/*
 * Describes one dimension view by its ID, name and number, all held as strings.
 */
package kd.epm.eb.ai.vo.kwc.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 维度视图
 */
public class ViewItem {

    /**
     * 视图ID
     */
    @JsonProperty("id")
    private String id;

    /**
     * 视图名称
     */
    @JsonProperty("name")
    private String name;

    /**
     * 视图编码
     */
    @JsonProperty("number")
    private String number;

    public String getId() {
        return id;
    }

    /**
     * Setters return this, so an item can be filled in one chained expression.
     */
    public ViewItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public ViewItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public ViewItem setNumber(String number) {
        this.number = number;
        return this;
    }
}
