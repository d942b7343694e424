// Stand-in for the host platform: a business rule record.
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleDto {

    private Long id;
    private String number;
    private Long modelId;
    private Long bizCtrlRangeId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }
}
