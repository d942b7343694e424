// Stand-in for the host platform: how a member aggregates into its parent.
package kd.epm.eb.common.enums;

public enum AggOprtEnum {
    ADD("+"),
    SUBTRACT("-"),
    SKIP("~");

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
