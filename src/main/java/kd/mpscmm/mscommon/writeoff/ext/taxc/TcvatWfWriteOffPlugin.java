/*
 * Before each write-off record is generated, stamps its type field with the code mapped from the
 * current execution's write-off mode.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 进项税额转出流程核销：核销记录生成时记录核销模式（流程/手工/自动核销，编码见 TaxcWriteOffUtil.WF_MODEL_MAP），
 * 与出口退税核销策略在其核销记录上记录的核销模式一致。
 * 核销类别取增值税核销插件共用的类别（HXLB_ZPHX_XXFP，同 TcvatMatchRulePlugin、TcvatOutWriteOffStrategy）。
 */
public class TcvatWfWriteOffPlugin extends AbstractWriteOffExtPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ZPHX_XXFP);
    }

    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        // The mode comes from the running write-off's execution context; a mode missing from
        // WF_MODEL_MAP gives null, and then type is left as it was.
        String wfModel = TaxcWriteOffUtil.WF_MODEL_MAP.get(getExecuteContext().getWfMode());
        // containsProperty skips record bills whose entity has no type field, so set is only
        // called where the property exists.
        if (wfModel != null && recordBill.containsProperty("type")) {
            recordBill.set("type", wfModel);
        }
    }
}
