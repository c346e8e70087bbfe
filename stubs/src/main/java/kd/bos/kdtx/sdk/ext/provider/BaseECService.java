package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * Stand-in for the platform: a distributed-transaction service whose execute runs doExecute.
 */
public abstract class BaseECService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) {
        return doExecute(param, lastReturn);
    }

    protected abstract DtxResponse doExecute(Object param, Object lastReturn);
}
