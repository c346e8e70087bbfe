package kd.scmc.im.business.helper;

import java.util.Map;

/**
 * 采购取消时删除下推的库存单据
 */
public class ScmPurDownPushInvHelper {

    public static Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
        throw new UnsupportedOperationException("issue 3");
    }
}
