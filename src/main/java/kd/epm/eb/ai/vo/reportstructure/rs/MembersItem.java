/*
 * Describes one member by number, name, simple name and description, each a string bound to its
 * JSON key, with setters returning the instance for chaining.
 */
package kd.epm.eb.ai.vo.reportstructure.rs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MembersItem {
	
    @JsonProperty(value = "memberNumber")
    private String memberNumber;
    
    @JsonProperty(value = "memberName")
    private String memberName;
    
    @JsonProperty(value = "description")
    private String description;
    
    /**
     * These fields mirror the current-member fields of DimsItem, but no code here links an entry
     * to that current member.
     */
    @JsonProperty(value = "memberSimpleName")
    private String memberSimpleName;

	public String getMemberNumber() {
		return memberNumber;
	}

	public MembersItem setMemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
		return this;
	}

	public String getMemberName() {
		return memberName;
	}

	public MembersItem setMemberName(String memberName) {
		this.memberName = memberName;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public MembersItem setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getMemberSimpleName() {
		return memberSimpleName;
	}

	public MembersItem setMemberSimpleName(String memberSimpleName) {
		this.memberSimpleName = memberSimpleName;
		return this;
	}
    
}
