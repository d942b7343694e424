/*
 * Holds a trace request for one session and model: a display mode plus a list of DataTraceItemRq
 * entries. Each entry carries its own trace level, cell limit, dimension and member list. Jackson
 * maps fields by key, and the setters return this for chaining.
 */
package kd.epm.eb.ai.vo.data.trace.rq;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DataTraceRq {

    @JsonProperty("sessionId")
    private String sessionId;

    @JsonProperty("modelNumber")
    private String modelNumber;

    /**
     * Each element is its own trace item, with its own level and cell limit.
     */
    @JsonProperty("items")
    private List<DataTraceItemRq> items;

    @JsonProperty("showType")
    private String showType;

    public String getSessionId() {
        return sessionId;
    }

    public DataTraceRq setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public DataTraceRq setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        return this;
    }

    public List<DataTraceItemRq> getItems() {
        return items;
    }

    public DataTraceRq setItems(List<DataTraceItemRq> items) {
        this.items = items;
        return this;
    }

    public String getShowType() {
        return showType;
    }

    public DataTraceRq setShowType(String showType) {
        this.showType = showType;
        return this;
    }
}
