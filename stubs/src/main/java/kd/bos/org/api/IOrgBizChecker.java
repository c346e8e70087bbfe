package kd.bos.org.api;

/**
 * Stand-in for the platform: asks an app whether an org may be closed. null means nothing blocks.
 */
public interface IOrgBizChecker {

    default String checkBizClear(long orgId) {
        return null;
    }
}
