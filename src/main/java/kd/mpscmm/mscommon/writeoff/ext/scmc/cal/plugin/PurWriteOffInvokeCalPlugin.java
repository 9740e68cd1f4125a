/*
 * Runs after the write-off strategy for the purchase, purchase red-flush and OM purchase types. It
 * collects the ids of the resulting records and sends them to the cal CalBizService under action
 * "PURWRITEOFF" with entity name "ap_verifyrecord". Only ids are passed, unlike the un-write-off
 * plugin, which passes whole objects.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class PurWriteOffInvokeCalPlugin implements IWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(PurWriteOffInvokeCalPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR,
                WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH
                , WriteOffTypeIdConst.HXLB_OM_PUR
        );
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // A null or empty list skips the remote call entirely.
        if (records == null || records.isEmpty()) {
            return;
        }
        // A set drops repeated ids, so two records with id 5 give one entry.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject record : records) {
            ids.add(record.getLong("id"));
        }

        logger.info("采购核销调用核算服务：" + ids);
        // Argument order is action name, null, the id set, then the entity name.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[]{getCalActionName(), null, ids, "ap_verifyrecord"});
    }

    private Object getCalActionName(){
        return "PURWRITEOFF";
    }
}
