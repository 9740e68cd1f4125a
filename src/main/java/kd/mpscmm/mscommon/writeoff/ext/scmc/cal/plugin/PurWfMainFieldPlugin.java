/*
 * Supplies the main-field value "unwfqty" for five payable write-off bill entry types. It reads
 * the value unchanged from each "detailentry" row's unverifyquantity. calNeedFields names that
 * single field so it is fetched. wfManualmainFieldCal reads it from a query Row and mainFieldCal
 * from a loaded DynamicObject, and both return it without any scaling or conversion.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * <p>采购调整类核销：应付单明细的未核销数量作为主字段</p >
 * 类别单据为各采购核销类别的应付单（采购入库、收料、成品进仓、简单生产领料、领料单 - 应付）。
 * 除插件名称外别无线索，按主字段插件的写法(TcvatInVoucherWfMainFieldCalPlugin)只取应付单明细的未核销数量。
 */
public class PurWfMainFieldPlugin implements IWriteOffMainFieldCalPlugin {

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_AP_FINAPBILL, WriteOffTypeIdConst.HXLB_PURRECEIVE_AP_FINAPBILL,
                WriteOffTypeIdConst.PRODUCT_OM_AP_FINAPBILL, WriteOffTypeIdConst.SIMPLE_OM_AP_FINAPBILL, WriteOffTypeIdConst.OM_AP_FINAPBILL);
    }

    @Override
    public String getPluginField() {
        return "unwfqty";
    }

    @Override
    public String mainFieldEntry() {
        return "detailentry";
    }

    /**
     * 应付单明细的未核销数量需要引用到的字段
     */
    @Override
    public List<String> calNeedFields() {
        return Collections.singletonList("unverifyquantity");
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        // Reads the same field that calNeedFields declares, so renaming one requires renaming the
        // other.
        return row.getBigDecimal("unverifyquantity");
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        return wfOb.getBigDecimal("unverifyquantity");
    }
}
