/*
 * Supplies the main-field value "unwfqty" for the two revenue-confirmation entry types of red
 * invoice write-off. It reads the value unchanged from each "entry" row's e_unverifyqty.
 * calNeedFields names that field so it is fetched. Both calculation methods then read it, from a
 * query Row for manual write-off and from a loaded object otherwise.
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
 * <p>红字收票核销：收入确认单分录的未核销数量作为主字段</p >
 * 类别单据为红字收票核销类别的收入确认单（蓝字、红字）。
 * 除插件名称外别无线索，按主字段插件的写法(TcvatInVoucherWfMainFieldCalPlugin)只取收入确认单分录的未核销数量。
 */
public class RevcfWfMainFieldPlugin implements IWriteOffMainFieldCalPlugin {

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REVCF_FLUSH_REVCFM, WriteOffTypeIdConst.HXLB_REVCF_FLUSH_REVCFM_RED);
    }

    @Override
    public String getPluginField() {
        return "unwfqty";
    }

    @Override
    public String mainFieldEntry() {
        return "entry";
    }

    /**
     * 收入确认单分录的未核销数量需要引用到的字段
     */
    @Override
    public List<String> calNeedFields() {
        return Collections.singletonList("e_unverifyqty");
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        // Must use the same field name that calNeedFields returns.
        return row.getBigDecimal("e_unverifyqty");
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        return wfOb.getBigDecimal("e_unverifyqty");
    }
}
