/*
 * Converts a quantity between two units using bd_measureunitconv rows. A rate defined for the
 * material is preferred over a general one, and the reverse direction is tried when no forward
 * rate exists. When neither exists, it throws a business exception naming the material and both
 * units.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单位换算工具
 */
public class BillUnitAndQtytHelper {

    /**
     * Decimal places kept, rounded half-up, in every converted result.
     */
    private static final int SCALE = 10;

    /**
     * 按物料的单位换算率（无物料专用的取通用换算率）把数量从unit换算到desUnit
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject unit, BigDecimal qty, DynamicObject desUnit) {
        Object unitId = unit.getPkValue();
        Object desUnitId = desUnit.getPkValue();
        // When both units are the same, qty is returned unchanged, with no lookup and no rounding.
        if (unitId.equals(desUnitId)) {
            return qty;
        }
        DynamicObject conv = getConv(material, unitId, desUnitId);
        if (conv != null) {
            // Forward rate: qty × numerator ÷ denominator. For example, 3 with a 12/1 rate gives
            // 36.0000000000.
            return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), SCALE, RoundingMode.HALF_UP);
        }
        conv = getConv(material, desUnitId, unitId);
        if (conv != null) {
            // A rate from desUnit to unit is inverted: qty × denominator ÷ numerator. For example,
            // 36 with a 12/1 rate gives 3.0000000000.
            return qty.multiply(conv.getBigDecimal("denominator")).divide(conv.getBigDecimal("numerator"), SCALE, RoundingMode.HALF_UP);
        }
        throw new KDBizException(ResManager.loadKDString("物料“{0}”没有从“{1}”到“{2}”的单位换算率。", "BillUnitAndQtytHelper_0",
                "scmc-im-business", material.getString("name"), unit.getString("name"), desUnit.getString("name")));
    }

    /**
     * @return 该物料的换算率，没有时为不分物料的换算率
     */
    private static DynamicObject getConv(DynamicObject material, Object srcUnitId, Object desUnitId) {
        // A row whose material is 0 is a general rate. A row for this material is returned at
        // once; otherwise the last general row seen is returned, or null when there is none.
        QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        DynamicObject generalConv = null;
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material,numerator,denominator", filter.toArray())) {
            if (conv.getLong("material") == 0L) {
                generalConv = conv;
            } else if (conv.getLong("material") == material.getLong("id")) {
                return conv;
            }
        }
        return generalConv;
    }
}
