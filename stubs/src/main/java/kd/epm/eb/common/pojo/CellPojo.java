// Stand-in for the host platform: a queried OLAP cell.
package kd.epm.eb.common.pojo;

import java.util.Map;

public class CellPojo {

    private String valueString;
    private Map<String, String> dimensionAndMemberStringMap;

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    public void setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
    }
}
