/*
 * Wraps a single Data object under the JSON key data, with a chainable setter.
 */
package kd.epm.eb.ai.vo.kwc.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class F7BaseDataRs {
    @JsonProperty(value = "data")
    private Data data;

    public Data getData() {
        return data;
    }

    public F7BaseDataRs setData(Data data) {
        this.data = data;
        return this;
    }
}
