/*
 * Wraps a list of DimsItem under the JSON key dims; each DataAreaItem holds one under col.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Col {
	
    @JsonProperty(value = "dims")
    private List<DimsItem> dims;

	public List<DimsItem> getDims() {
		return dims;
	}

	public Col setDims(List<DimsItem> dims) {
		this.dims = dims;
		return this;
	}
	
}
