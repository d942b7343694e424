/*
 * Describes one dimension: its name, number and description, the current member by name, simple
 * name and number, and a list of MembersItem, all bound to JSON keys with chainable setters; the
 * same type is reused by the page, hide, row, column and member-match wrappers.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DimsItem {

    @JsonProperty(value = "dimName")
    private String dimName;
    
    /**
     * The current member is held as three loose strings, not as a reference into members, so
     * nothing here keeps it consistent with that list or requires it to appear there.
     */
    @JsonProperty(value = "currentMemberName")
    private String currentMemberName;
    
    @JsonProperty(value = "members")
    private List<MembersItem> members;
    
    @JsonProperty(value = "description")
    private String description;
    
    @JsonProperty(value = "dimNumber")
    private String dimNumber;
    
    @JsonProperty(value = "currentMemberSimpleName")
    private String currentMemberSimpleName;
    
    @JsonProperty(value = "currentMemberNumber")
    private String currentMemberNumber;

	public String getDimName() {
		return dimName;
	}

	public DimsItem setDimName(String dimName) {
		this.dimName = dimName;
		return this;
	}

	public String getCurrentMemberName() {
		return currentMemberName;
	}

	public DimsItem setCurrentMemberName(String currentMemberName) {
		this.currentMemberName = currentMemberName;
		return this;
	}

	public List<MembersItem> getMembers() {
		return members;
	}

	/**
	 * Stores the caller's list reference; left unset, members is null rather than empty.
	 */
	public DimsItem setMembers(List<MembersItem> members) {
		this.members = members;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public DimsItem setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public DimsItem setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
		return this;
	}

	public String getCurrentMemberSimpleName() {
		return currentMemberSimpleName;
	}

	public DimsItem setCurrentMemberSimpleName(String currentMemberSimpleName) {
		this.currentMemberSimpleName = currentMemberSimpleName;
		return this;
	}

	public String getCurrentMemberNumber() {
		return currentMemberNumber;
	}

	public DimsItem setCurrentMemberNumber(String currentMemberNumber) {
		this.currentMemberNumber = currentMemberNumber;
		return this;
	}
	
}
