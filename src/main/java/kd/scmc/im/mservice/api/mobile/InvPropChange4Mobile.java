/*
 * Changes head fields, and field lists keyed by Long ids, on a DynamicObject and returns a
 * DynamicObject.
 */
package kd.scmc.im.mservice.api.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 移动端属性修改服务
 */
public interface InvPropChange4Mobile {

    DynamicObject propChange4Mob(DynamicObject entity, List<String> headFieldKeys, Map<Long, List<String>> changeInfo);
}
