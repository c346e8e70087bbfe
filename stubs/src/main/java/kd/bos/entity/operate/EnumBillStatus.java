package kd.bos.entity.operate;

/**
 * Stand-in for the platform: bill status, A saved, B submitted, C audited.
 */
public enum EnumBillStatus {
    A, B, C
}
