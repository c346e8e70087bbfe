/*
 * Options for the default counted quantity, each kept as a code string; ZERO stores "B".
 */
package kd.scmc.im.enums;

/**
 * 盘点数量默认值
 */
public enum InvCountInfoDefultValueEnum {
    /** 按0盘点 */
    ZERO("B");

    private final String value;

    InvCountInfoDefultValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
