/*
 * Lists the dynamic account fields a count scheme works with: dimensions, quantities and business
 * time.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 盘点方案常量
 */
public class InvCountSchemeConst {

    /**
     * @return 动态账存的字段：维度、数量及业务日期
     */
    public static Set<String> getDymaccModelDimension() {
        // Each call builds a new LinkedHashSet, so the listed order is kept and a caller can
        // change its copy without affecting others.
        return new LinkedHashSet<>(Arrays.asList("org", "owner", "ownertype", "keeper", "keepertype", "warehouse",
                "location", "material", "lotnumber", "invstatus", "invtype", "unit", "baseunit", "unit2nd", "qty",
                "baseqty", "qtyunit2nd", "biztime"));
    }
}
