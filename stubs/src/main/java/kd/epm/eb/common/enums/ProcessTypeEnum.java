// Stand-in for the host platform: where a report process comes from.
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    REPORT("REPORT"),
    TASK("TASK");

    private final String number;

    ProcessTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
