/*
 * Before a write-off record is generated for any of three outsourcing purchase write-off types,
 * marks it auto when the execution context reports a flow write-off and manual otherwise, and
 * flags it single when its entry collection has exactly one row.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 委外采购过账对账业务扩展
 *
 */
public class PurOmWfExtPlugin extends AbstractWriteOffExtPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN,
                WriteOffTypeIdConst.HXLB_PUR_OMRETURN, WriteOffTypeIdConst.HXLB_PUR_OMOUTREDBLUE);
    }

    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        // The interface's default step runs before these fields are set.
        IWriteOffPlugin.super.beforeWfRecordGenerate(recordBill);
        // 流程核销为自动，否则为手工
        if (this.getExecuteContext().isFlowWriteOff()) {
            recordBill.set("verifytype", "auto");
        } else {
            recordBill.set("verifytype", "manual");
        }
        // 单据分录只有一行，也是单行
        if (recordBill.getDynamicObjectCollection("entry").size() == 1) {
            // With more than one entry, issingle is not written here, so it keeps whatever value
            // the record already holds.
            recordBill.set("issingle", Boolean.TRUE);
        }
    }

}
