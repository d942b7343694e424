// Stand-in for the host platform: the application a model belongs to.
package kd.epm.eb.common.enums;

public enum ApplicationTypeEnum {
    BG("BG"),
    BGMD("BGMD"),
    BGRP("BGRP");

    private final String index;

    ApplicationTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
