// Stand-in for the host platform: the state of a budget task or report.
package kd.epm.eb.common.enums;

public enum BgTaskStateEnum {
    EDITABLE("edit", "可编辑"),
    READONLY("readonly", "只读");

    private final String number;
    private final String name;

    BgTaskStateEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public static String getNameByNumber(String number) {
        for (BgTaskStateEnum value : values()) {
            if (value.number.equals(number)) {
                return value.name;
            }
        }
        return null;
    }
}
