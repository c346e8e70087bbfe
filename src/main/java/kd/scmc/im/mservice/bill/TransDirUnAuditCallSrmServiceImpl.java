/*
 * Runs as the execute step of an eventual-consistency transaction: it takes the map stored under
 * "param" in the CommonParam, passes it to the purchasing service's unAuditAndDeleteBill, and logs
 * the call and its result. A reply that reports failure is turned into a KDBizException carrying
 * the reply's message.
 */
package kd.scmc.im.mservice.bill;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 *  调采购的删除组件发货单的接口
 */
public class TransDirUnAuditCallSrmServiceImpl extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(TransDirUnAuditCallSrmServiceImpl.class);

    /**
     * 调用采供的删除组件发货单的接口
     * @param commonParam 包含参数
     * @param o1 暂时无用
     * @return 返回参数
     * @throws Exception 若采供返回失败, 则把返回的信息抛出
     */
    @Override
    public DtxResponse execute(Object commonParam, Object o1) throws Exception {

        Map<String, Object> param  = (Map<String, Object>) ((CommonParam) commonParam).get("param");

        logger.info("开始调用供应商协同提供的删除组件发货单的接口");

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur",
                        "IBillGenericService", "unAuditAndDeleteBill",
                        new Object[]{param});

        logger.info("调用供应商协同提供的删除组件发货单的接口的结果 --> " + result);

        if (result != null && ! result.isEmpty()){

            Boolean success = (Boolean)result.get("success");

            // Only an explicit FALSE counts as failure; a null or empty result, or a missing
            // "success" key, falls through as success.
            if (Boolean.FALSE.equals(success)){

                logger.info("调用供应商协同提供的删除组件发货单的接口失败");
                String message = (String)result.get("message");
                throw new KDBizException(message);
            }
        }

        // Success returns null, and only the thrown exception reports failure.
        return null;
    }
}
