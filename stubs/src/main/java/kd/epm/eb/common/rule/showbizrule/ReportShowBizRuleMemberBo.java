// Stand-in for the host platform: a member cell of a business rule formula.
package kd.epm.eb.common.rule.showbizrule;

import java.util.Map;

public class ReportShowBizRuleMemberBo {

    private String memberKey;
    private String name;
    private Long dataSetId;
    private Map<String, String> dimNumberToMemberNumber;
    private Object value;
    private Object originValueObject;

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getOriginValueObject() {
        return originValueObject;
    }

    public void setOriginValueObject(Object originValueObject) {
        this.originValueObject = originValueObject;
    }
}
