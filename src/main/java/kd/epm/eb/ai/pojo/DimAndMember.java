/*
 * One dimension and member pair carrying both codes and display names, read and written as JSON
 * under fixed keys that match the field names.
 */
package kd.epm.eb.ai.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DimAndMember {

    /**
     * 维度编码
     */
    @JsonProperty("dimNumber")
    private String dimNumber;

    /**
     * 成员编码
     */
    @JsonProperty("memberNumber")
    private String memberNumber;

    /**
     * 维度名称
     */
    @JsonProperty("dimName")
    private String dimName;

    /**
     * 成员名称
     */
    @JsonProperty("memberName")
    private String memberName;

    public String getDimNumber() {
        return dimNumber;
    }

    public DimAndMember setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
        return this;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    /**
     * Codes and names are set separately, so a pair can carry a code with no name, and nothing
     * checks that the member belongs to the dimension.
     */
    public DimAndMember setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
        return this;
    }

    public String getDimName() {
        return dimName;
    }

    public DimAndMember setDimName(String dimName) {
        this.dimName = dimName;
        return this;
    }

    public String getMemberName() {
        return memberName;
    }

    public DimAndMember setMemberName(String memberName) {
        this.memberName = memberName;
        return this;
    }
}
