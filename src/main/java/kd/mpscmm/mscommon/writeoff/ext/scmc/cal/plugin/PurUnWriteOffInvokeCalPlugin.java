/*
 * For the purchase, purchase red-flush and OM purchase write-off types, this hooks un-write-off so
 * the full record objects go to the cal CalCheckService under action "PURUNWRITEOFF" before the
 * write-off records are deleted. preparePropKey names the cal_purwfrecord fields that must be
 * loaded on those records: bill id and bill type at header and entry level.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

public class PurUnWriteOffInvokeCalPlugin implements IUnWriteOffPlugin {
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR,
                WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH
                , WriteOffTypeIdConst.HXLB_OM_PUR
        );
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // One entry keyed by entity name. The "entry." prefix addresses fields on the entry rows
        // rather than the header.
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("cal_purwfrecord", new HashSet<>(Arrays.asList(
                "billid",
                "billtype",
                "entry.e_billid",
                "entry.e_billtype")));
        return fieldMap;
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        // Runs before deletion, so the records passed are still present. The second argument is
        // null and the records are sent as an array. Any exception from the dispatched call
        // propagates out of this hook.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService",
                new Object[]{getCalActionName(), null, records.toArray(new DynamicObject[0])});
    }

    private Object getCalActionName(){
        return "PURUNWRITEOFF";
    }
}
