// Stand-in for the host platform: an edge of the cell graph kept in the chatbi session.
package kd.epm.eb.common.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EdgePojo {

    @JsonProperty("fromString")
    private String fromString;

    @JsonProperty("toString")
    private String toString;

    public String getFromString() {
        return fromString;
    }

    public EdgePojo setFromString(String fromString) {
        this.fromString = fromString;
        return this;
    }

    public String getToString() {
        return toString;
    }

    public EdgePojo setToString(String toString) {
        this.toString = toString;
        return this;
    }
}
