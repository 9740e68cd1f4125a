/*
 * Computes the main write-off field for sales contracts as the amount still not received: the
 * tax-inclusive total minus the cumulative received amount. The same subtraction serves manual
 * write-off query rows (Row) and loaded objects (DynamicObject). calNeedFields names the two
 * source fields both calculations read.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * <p>销售合同收款匹配：合同的未收款金额作为主字段</p >
 * 类别单据为合同收款核销类别的销售合同；未收款金额 = 价税合计 - 累计收款金额（订单匹配时由 SalOrderWriteOffHelper 回写）。
 * 除插件名称外别无线索，按主字段插件的写法(TcvatInVoucherWfMainFieldCalPlugin)只取合同的未收款金额。
 */
public class SalContractMainFieldPlugin implements IWriteOffMainFieldCalPlugin {

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REC_PLAN_CONTRACT);
    }

    @Override
    public String getPluginField() {
        return "unwfamount";
    }

    /**
     * 合同的未收款金额需要引用到的字段
     */
    @Override
    public List<String> calNeedFields() {
        return Arrays.asList("totalallamount", "sumreceivedamount");
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        // Example: a total of 1000 with 300 already received gives 700; when the received amount
        // exceeds the total, the negative difference is returned unchanged.
        return row.getBigDecimal("totalallamount").subtract(row.getBigDecimal("sumreceivedamount"));
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        return wfOb.getBigDecimal("totalallamount").subtract(wfOb.getBigDecimal("sumreceivedamount"));
    }
}
