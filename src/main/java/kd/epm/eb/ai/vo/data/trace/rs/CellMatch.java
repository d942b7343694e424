/*
 * Holds one matched cell as three strings, id, key and exception, each bound by Jackson to the
 * JSON key of the same name; the setters return this for chaining.
 */
package kd.epm.eb.ai.vo.data.trace.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CellMatch {

    @JsonProperty("id")
    private String id;

    @JsonProperty("key")
    private String key;

    @JsonProperty("exception")
    private String exception;

    public String getId() {
        return id;
    }

    public CellMatch setId(String id) {
        this.id = id;
        return this;
    }

    public String getKey() {
        return key;
    }

    public CellMatch setKey(String key) {
        this.key = key;
        return this;
    }

    public String getException() {
        return exception;
    }

    public CellMatch setException(String exception) {
        this.exception = exception;
        return this;
    }
}
