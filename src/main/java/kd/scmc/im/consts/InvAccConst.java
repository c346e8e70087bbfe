/*
 * Names the entity that holds real-time inventory balances.
 */
package kd.scmc.im.consts;

/**
 * 库存账常量
 */
public class InvAccConst {

    /**
     * @return 即时库存实体
     */
    public static String getBalTb() {
        return "im_inv_realbalance";
    }
}
