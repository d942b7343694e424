/*
 * Wraps a list of DimsItem under the JSON key dims; ReportStructureRs holds one of these under
 * hide.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Hide {
	
    @JsonProperty(value = "dims")
    private List<DimsItem> dims;

	public List<DimsItem> getDims() {
		return dims;
	}

	public Hide setDims(List<DimsItem> dims) {
		this.dims = dims;
		return this;
	}
	
}
