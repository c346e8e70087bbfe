package kd.scmc.im.business.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

/**
 * 仓库启用日期设置
 */
public class OrgWarehouseSetupHelper {

    public static JSONObject setOrgWarehouseSetup(Date setupDate, String idsString) {
        throw new UnsupportedOperationException("issue 4");
    }
}
