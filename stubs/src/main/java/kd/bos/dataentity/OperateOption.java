package kd.bos.dataentity;

/**
 * Stand-in for the platform: options of an operation (none are read here).
 */
public class OperateOption {
}
