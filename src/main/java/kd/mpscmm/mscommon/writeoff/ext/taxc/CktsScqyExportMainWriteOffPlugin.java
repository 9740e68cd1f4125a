/*
 * Supplies the main write-off quantity for customs declaration entries: the declared quantity
 * minus the quantity already written off. The column holding the declared quantity comes from
 * TaxcWriteOffUtil.getSourceNumCol for this entry id. It is looked up once per plugin instance and
 * reused by both calculations and by calNeedFields. All fields are read from the entryentity
 * entry, which mainFieldEntry reports.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 出口退税核销（生产企业）报关单主字段：未核销数量 = 报关单数量 - 报关单已冲销数量。
 * 报关单数量字段按核销类别单据的字段映射（成交/第一/第二计量单位）取对应的数量字段，同特殊申报报关单插件。
 * 类别单据分录：生产企业核销类别（HXLB_SCQY）的报关单分录，其发票分录（1510001457817073665）由 CktsThreeBillWfMainFieldPlugin 处理。
 */
public class CktsScqyExportMainWriteOffPlugin implements IWriteOffMainFieldCalPlugin {

    private static final Long SCQY_EXPORT_BILL_ENTRY_ID = 1510001457817073664L;

    private String soureNumCol = null;

    public String getSourceNumCol() {
        // Lazy cache: the lookup runs on first use; if it returns null, the next call looks it up
        // again.
        if (soureNumCol == null) {
            soureNumCol = TaxcWriteOffUtil.getSourceNumCol(SCQY_EXPORT_BILL_ENTRY_ID);
        }
        return soureNumCol;
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(SCQY_EXPORT_BILL_ENTRY_ID);
    }

    @Override
    public String getPluginField() {
        return "qty";
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        // 报关单数量
        BigDecimal tradeqty = wfOb.getBigDecimal(getSourceNumCol());
        // 报关单已冲销数量
        BigDecimal writeoffqty = wfOb.getBigDecimal("writeoffqty");
        // Example: a declared quantity of 100 with 30 already written off leaves 70.
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        // 报关单数量
        BigDecimal tradeqty = row.getBigDecimal(getSourceNumCol());
        // 报关单已冲销数量
        BigDecimal writeoffqty = row.getBigDecimal("writeoffqty");
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList<>(4);
        // Both fields carry the entryentity prefix because they live on that entry rather than on
        // the header.
        fields.add("entryentity." + getSourceNumCol());
        fields.add("entryentity.writeoffqty");
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return "entryentity";
    }
}
