package kd.scmc.im.business.helper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 仓库结束初始化/反结束初始化
 */
public class InitExecHelper {

    public static JSONObject initExecute(long orgId, long whsId, String execId, String executeType) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static JSONArray batchInitExecute(Map<String, List<String>> orgIdWhsIdMap, String execId, String executeType) {
        throw new UnsupportedOperationException("issue 4");
    }
}
