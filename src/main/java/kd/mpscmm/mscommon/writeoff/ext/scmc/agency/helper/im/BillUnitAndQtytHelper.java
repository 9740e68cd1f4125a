/*
 * Finds the rate between a material's base unit and another measurement unit. getUnitRateConv
 * returns 1 for equal units without any lookup. Otherwise it checks the caller's cache map, keyed
 * by material, base unit and unit. Only on a miss does it run queryUnitRate and store the rate as
 * a plain string. queryUnitRate reads conversions stored in either direction, for that material or
 * for material id 0, and prefers the material's own row. It inverts the ratio when the row was
 * stored from unit to base unit.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据计量单位与数量的换算
 */
public class BillUnitAndQtytHelper {

    private static final String ENTITY_UNITCONV = "bd_measureunitconv";
    private static final String UNITCONV_SELECT = "materialid,srcmuid,desmuid,numerator,denominator";

    /**
     * 取基本单位到计量单位的换算率：计量单位数量 = 基本单位数量 * 换算率。
     * 先取物料的单位换算，没有时取通用的单位换算（物料为空）。
     * @param materialMasterId 物料主档id
     * @param baseUnitId 基本单位id
     * @param unitId 计量单位id
     * @param cache 换算率缓存（物料_基本单位_计量单位 -> 换算率）
     * @return 换算率
     */
    public static BigDecimal getUnitRateConv(Long materialMasterId, Long baseUnitId, Long unitId, Map<String, String> cache) {
        // Equal ids need no lookup, so the cache is left untouched and the rate is exactly 1.
        if (baseUnitId.equals(unitId)) {
            return BigDecimal.ONE;
        }
        // The material is part of the key because a material's own conversion can differ from the
        // general one for the same pair of units.
        String key = materialMasterId + "_" + baseUnitId + "_" + unitId;
        String rate = cache.get(key);
        if (rate == null) {
            rate = queryUnitRate(materialMasterId, baseUnitId, unitId).toPlainString();
            cache.put(key, rate);
        }
        return new BigDecimal(rate);
    }

    private static BigDecimal queryUnitRate(Long materialMasterId, Long baseUnitId, Long unitId) {
        // Material id 0 marks a general row, so one query returns both the material's own rows and
        // the shared rows.
        QFilter materialFilter = new QFilter("materialid", "in", new Object[]{materialMasterId, 0L});
        QFilter forward = new QFilter("srcmuid", "=", baseUnitId).and("desmuid", "=", unitId);
        QFilter backward = new QFilter("srcmuid", "=", unitId).and("desmuid", "=", baseUnitId);
        DynamicObjectCollection convs = QueryServiceHelper.query(ENTITY_UNITCONV, UNITCONV_SELECT,
                new QFilter[]{materialFilter, forward.or(backward)});
        DynamicObject generalConv = null;
        DynamicObject materialConv = null;
        for (DynamicObject conv : convs) {
            // When several rows of a kind match, the last one read wins, and any material row is
            // chosen over a general one.
            if (materialMasterId != null && materialMasterId.longValue() == conv.getLong("materialid")) {
                materialConv = conv;
            } else {
                generalConv = conv;
            }
        }
        DynamicObject conv = materialConv != null ? materialConv : generalConv;
        if (conv == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("物料%1$s的基本单位%2$s与计量单位%3$s之间没有单位换算关系。",
                    "BillUnitAndQtytHelper_0", "mpscmm-mscommon-writeoff"), materialMasterId, baseUnitId, unitId));
        }
        BigDecimal numerator = conv.getBigDecimal("numerator");
        BigDecimal denominator = conv.getBigDecimal("denominator");
        // 1个源单位 = 分子/分母 个目标单位
        if (baseUnitId.longValue() == conv.getLong("srcmuid")) {
            return numerator.divide(denominator, 10, RoundingMode.HALF_UP);
        }
        // For a reversed row with source box, target base unit, numerator 12 and denominator 1,
        // one box equals 12 base units. The rate is then 1/12, which is 0.0833333333 at ten
        // places, so 24 base units become about 2 boxes.
        return denominator.divide(numerator, 10, RoundingMode.HALF_UP);
    }
}
