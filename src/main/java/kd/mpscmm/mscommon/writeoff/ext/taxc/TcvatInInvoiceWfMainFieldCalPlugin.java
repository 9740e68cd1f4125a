/*
 * Supplies the write-off engine with the unwritten-off amount field "unwfamount" for one invoice
 * selection bill entry type. The amount is the invoice's total tax amount minus the tax already
 * written off. The Row variant used for manual write-off and the DynamicObject variant apply the
 * same formula.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * <p>  票票勾选单， 设置勾选单的源单的未核销金额字段</p >
 *
 */
public class TcvatInInvoiceWfMainFieldCalPlugin implements IWriteOffMainFieldCalPlugin {


    @Override
    public Set<Long> getWfTypeBillEntryId() {
        // 单据类型：发票勾选
        return CommonUtils.getIdSet(1781958315098647553L);
    }

    @Override
    public String getPluginField() {
        return "unwfamount";
    }

    @Override
    public String mainFieldEntry() {
        return "rim_invoice";
    }

    /**
     * 未核销金额需要引用到的字段
     */
    @Override
    public List<String> calNeedFields() {
        // Both calculation methods read exactly these two fields, so the engine must load them for
        // every row passed in.
        return Arrays.asList("total_tax_amount", "writeofftax");
    }

    /**
     * 实现需要区分人工核销或者自动核销的未核销金额的逻辑
     *
     * @param row 行数据
     * @return 未核销金额
     */
    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        BigDecimal writeoffamt = row.getBigDecimal("writeofftax");
        BigDecimal amount = row.getBigDecimal("total_tax_amount");
        // Missing values count as zero: a total of 1000 with writeofftax 300 gives 700, and a
        // total of 1000 with no writeofftax gives 1000.
        writeoffamt = writeoffamt == null ? BigDecimal.ZERO : writeoffamt;
        amount = amount == null ? BigDecimal.ZERO : amount;
        return amount.subtract(writeoffamt);
    }

    /**
     * 实现需要区分人工核销或者自动核销的未核销金额的逻辑
     *
     * @param wfOb 行数据
     * @return 未核销金额
     */
    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        // Same formula as the Row variant, with nulls treated as zero.
        BigDecimal amount = wfOb.getBigDecimal("total_tax_amount");
        BigDecimal writeoffamt = wfOb.getBigDecimal("writeofftax");
        writeoffamt = writeoffamt == null ? BigDecimal.ZERO : writeoffamt;
        amount = amount == null ? BigDecimal.ZERO : amount;
        return amount.subtract(writeoffamt);
    }
}
