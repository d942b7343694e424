// Stand-in for the host platform: the system (preset) dimensions.
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    Entity("epm_entitymembertree"),
    Account("epm_accountmembertree"),
    Version("epm_versionmembertree"),
    DataType("epm_datatypemembertree"),
    BudgetPeriod("epm_periodmembertree");

    private final String memberTreemodel;

    SysDimensionEnum(String memberTreemodel) {
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return name();
    }

    /**
     * Member entity of the dimension; any number that is not a system dimension is a custom one.
     */
    public static String getMemberTreemodelByNumber(String dimNumber) {
        for (SysDimensionEnum value : values()) {
            if (value.getNumber().equals(dimNumber)) {
                return value.memberTreemodel;
            }
        }
        return "epm_userdefinedmembertree";
    }
}
