/*
 * Saves bill type links given as a map from keys to id lists.
 */
package kd.scmc.im.mservice.api.inv;

import java.util.List;
import java.util.Map;

/**
 * 单据类型关联业务类型服务
 */
public interface BillTypeWithEASBizTypeService {

    void saveBillType(Map<String, List<Long>> data);
}
