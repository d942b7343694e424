/*
 * Returns matched dimensions as a list of DimsItem under the key dims, reusing the
 * report-structure type.
 */
package kd.epm.eb.ai.vo.matchmember.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;

public class MemberMatchRs {
	
    @JsonProperty(value = "dims")
    private List<DimsItem> dims;

	public List<DimsItem> getDims() {
		return dims;
	}

	/**
	 * Unlike every other setter in these classes, this one returns nothing, so it cannot be
	 * chained.
	 */
	public void setDims(List<DimsItem> dims) {
		this.dims = dims;
	}

}
