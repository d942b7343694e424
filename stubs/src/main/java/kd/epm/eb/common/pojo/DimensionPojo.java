// Stand-in for the host platform: dimension info of a member.
package kd.epm.eb.common.pojo;

public class DimensionPojo {

    private String dimensionNumberString;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
