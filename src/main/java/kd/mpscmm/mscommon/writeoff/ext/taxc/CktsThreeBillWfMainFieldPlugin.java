/*
 * Supplies the quantity still open for write-off on the items lines of bills for five write-off
 * type bill entry ids: num minus writeoffqty. It is computed the same way from a loaded object or
 * a query row. calNeedFields and mainFieldEntry name those two fields and the items entry they are
 * read from.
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

public class CktsThreeBillWfMainFieldPlugin implements IWriteOffMainFieldCalPlugin {
    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(1509999024349125633L, 1509999024349125634L,
                1510001457817073665L,
                1910107960009316353L, 1910107960009316354L);
    }

    @Override
    public String getPluginField() {
        return "qty";
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        BigDecimal tradeqty = wfOb.getBigDecimal("num");
        BigDecimal writeoffqty = wfOb.getBigDecimal("writeoffqty");
        // For example, num 12 with writeoffqty 5 leaves 7 open.
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        BigDecimal tradeqty = row.getBigDecimal("num");
        BigDecimal writeoffqty = row.getBigDecimal("writeoffqty");
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList<>(4);
        // The items prefix points the loader at the entry that mainFieldEntry names.
        fields.add("items.num");
        fields.add("items.writeoffqty");
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return "items";
    }
}
