package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the platform: a service the distributed transaction calls with execute.
 */
public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
