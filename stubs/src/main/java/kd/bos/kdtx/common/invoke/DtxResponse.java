package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the platform: the answer of a distributed-transaction service.
 */
public class DtxResponse {
}
