/*
 * Checks write-off records of the registered type that carry export declaration lines. It looks up
 * the declaration line referenced by the first such line and throws a business exception when that
 * bill and entry no longer match. Records without declaration lines pass.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class CktsScqyWriteOffCheckPlugin implements IWriteOffCheckPlugin {
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY);
    }

    @Override
    public boolean checkWithoutException(DynamicObject recordBill) {
        DynamicObjectCollection entry = recordBill.getDynamicObjectCollection("entry");
        // Lines are grouped by bill type id to pick out the declaration lines; a record with none
        // of them falls through to true.
        Map<String, List<DynamicObject>> collect = entry.stream().collect(Collectors.groupingBy(line -> line.getString("billtype.id")));
        List<DynamicObject> exportListDetails = collect.getOrDefault("tdm_export_declaration", new ArrayList<>(0));
        if (exportListDetails.size() > 0) {
            // 报关单
            long billid = exportListDetails.get(0).getLong("billid");
            long billentryid = exportListDetails.get(0).getLong("billentryid");
            DynamicObject exportBill = QueryServiceHelper.queryOne("tdm_export_declaration",
                    "org,billno,entryentity.itemno as itemno", new QFilter("id", "=", billid)
                            .and("entryentity.id", "=", billentryid).toArray());
            // queryOne yields null when no row matches both the bill id and the entry id, so a
            // removed bill or entry aborts the write-off and names the bill id.
            if (exportBill == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("报关单数据id“%s”已不存在。", "CktsScqyWriteOffCheckPlugin_0",
                        "mpscmm-mscommon-writeoff", new Object[0]), billid));
            }
        }
        return true;
    }
}
