/*
 * Supplies the quantity still open for write-off on export declaration entry lines for two
 * write-off type bill entry ids: the declaration's quantity column minus its written-off quantity.
 * The column name is resolved once through TaxcWriteOffUtil, cached, and reused by the object
 * path, the row path and the field list.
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

public class CktsTeExportMainWriteOffPlugin implements IWriteOffMainFieldCalPlugin{
    /**
     * Null until getSourceNumCol first runs; after that each instance keeps the name it resolved
     * first.
     */
    private String soureNumCol = null;

    public String getSourceNumCol() {
        if (soureNumCol == null) {
            soureNumCol = TaxcWriteOffUtil.getSourceNumCol(getTypeBillEntryId());
        }
        return soureNumCol;
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(1509999024349125632L, 1910107960009316352L);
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
        // For example, a declared quantity of 100 with 30 already written off leaves 70 open.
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
        // Both fields are read from the entryentity entry, the one mainFieldEntry names.
        fields.add("entryentity." + getSourceNumCol());
        fields.add("entryentity.writeoffqty");
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return "entryentity";
    }

    /**
     * Passes the first id the set yields to the column lookup.
     */
    private Long getTypeBillEntryId(){
        Set<Long> writeOffTypeIds = getWfTypeBillEntryId();
        return writeOffTypeIds.stream().findFirst().get();
    }

}
