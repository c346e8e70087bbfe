package kd.sdk.scmc.im.extpoint;

import java.util.Map;

/**
 * 盘点方案审核扩展点：生成盘点表时由盘点方案带到盘点表的字段
 */
public interface IInvCountSchemeAuditExpand {

    /**
     * @return key:盘点方案字段，value:盘点表字段
     */
    Map<String, String> getFieldMap();
}
