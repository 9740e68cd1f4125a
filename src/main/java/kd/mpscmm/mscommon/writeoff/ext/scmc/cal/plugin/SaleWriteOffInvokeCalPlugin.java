/*
 * After write-off records are produced for the sale and outbound red-flush types, sends their ids
 * to the fi/cal CalBizService.doService with action SALEWRITEOFF and entity ar_verifyrecord.
 * Sale-type records whose product type is kitparent are left out.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class SaleWriteOffInvokeCalPlugin implements IWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(SaleWriteOffInvokeCalPlugin.class);

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> map = new HashMap<>(16);
        Set<String> salrecord = new HashSet<>(16);
        salrecord.add("writeofftypeid");
        //单据商品类型
        salrecord.add("producttype");
        // writeofftypeid and producttype are loaded so afterWfRecordStrategy can find kit parent
        // records.
        map.put("cal_salwfrecord", salrecord);
        return map;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        //是否含有单据商品类型属性
        boolean hasProductType = records.get(0).getDataEntityType().getProperties().containsKey("producttype");
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject record : records) {
            // Example: a record of type HXLB_SALE with producttype "kitparent" is skipped. The
            // same product type under HXLB_OUT_RED_FLUSH is still sent.
            if (hasProductType && Long.compare(WriteOffTypeIdConst.HXLB_SALE, record.getDynamicObject("writeofftypeid").getLong("id")) == 0 && "kitparent".equals(record.getString("producttype"))) {
                //套件单据不调用核算服务
                continue;
            }
            ids.add(record.getLong("id"));
        }
        logger.info("销售核销调用核算服务：" + ids);
        // The service is not called when every record was skipped.
        if (ids.isEmpty()) {
            return;
        }
        // The second argument is passed as null.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{getCalActionName(), null, ids, "ar_verifyrecord"});
    }

    private Object getCalActionName() {
        return "SALEWRITEOFF";
    }
}
