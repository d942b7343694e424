// Stand-in for the host platform: filter for finding report processes in the relation graph.
package kd.epm.eb.common.pojo;

public class ReportOrTaskPojo {

    private Long modelIdLong;
    private String typeString;
    private Long businessModelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }
}
