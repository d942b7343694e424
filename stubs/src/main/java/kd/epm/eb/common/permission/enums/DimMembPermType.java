// Stand-in for the host platform: kinds of dimension member permission.
package kd.epm.eb.common.permission.enums;

public enum DimMembPermType {
    READ,
    WRITE
}
