/*
 * Hands sale and outbound red-flush write-off records that are about to be un-written-off to the
 * fi/cal CalUnWriteOffCheckService.doCheck, tagged with action SALEUNWRITEOFF; any rejection comes
 * from that service.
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
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

public class SaleUnWriteOffInvokeCalCheckPlugin implements IUnWriteOffCheckPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        // These are the cal_salwfrecord fields loaded onto the records before they are passed on.
        fieldMap.put("cal_salwfrecord", new HashSet<>(Arrays.asList("org", "billid", "billtype", "billno", "entry.e_billid", "entry.e_billno", "entry.e_billtype")));
        return fieldMap;
    }

    @Override
    public void check(List<DynamicObject> wfRecordList) {
        // The list is sent as an array, followed by the action name.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalUnWriteOffCheckService", "doCheck",
                new Object[]{wfRecordList.toArray(new DynamicObject[0]), getCalActionName()});
    }

    private Object getCalActionName() {
        return "SALEUNWRITEOFF";
    }
}
