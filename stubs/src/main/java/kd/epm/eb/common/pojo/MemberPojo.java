// Stand-in for the host platform: a dimension member of a report process.
package kd.epm.eb.common.pojo;

public class MemberPojo {

    private DimensionPojo dimensionPojo;
    private Long memberIdLong;
    private String memberNameString;

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public void setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
    }
}
