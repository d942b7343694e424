/*
 * Wraps a list of DimsItem under the JSON key dims; each DataAreaItem holds one under hideArea.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class HideArea {

    @JsonProperty(value = "dims")
    private List<DimsItem> dims;
	
	public List<DimsItem> getDims() {
		return dims;
	}

	public HideArea setDims(List<DimsItem> dims) {
		this.dims = dims;
		return this;
	}

}
