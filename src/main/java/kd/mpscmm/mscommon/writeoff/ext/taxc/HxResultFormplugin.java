/*
 * Enriches the allocation details of a write-off record of one foreign-trade type before it is
 * saved, loading each detail's assist bill from the database by id and bill type. Export
 * declaration details get the consignee, goods name and bill name. Special input invoice and VAT
 * invoice details get the source quantity and bill name. Each is also given the unit held in a
 * field, which holds the trade unit of the last export declaration detail processed before it, so
 * results depend on entry order.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 核销结果数据处理插件，处理进项发票、出口发票及海关报关单的数据
 */
public class HxResultFormplugin implements IWriteOffPlugin {
    private static final Log logger = LogFactory.getLog(HxResultFormplugin.class);
    /**
     * These fields are overwritten for each detail and hold the last detail's values after init
     * ends.
     */
    protected DynamicObject assistBill;
    protected String assistBillType;
    /**
     * An invoice detail before any export declaration detail gets null or a value left from an
     * earlier detail.
     */
    protected Long unit;



    /**
     * 保存之前的动作
     *
     * @param dataEntity
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject dataEntity) {
        logger.info("进入核销结果数据处理插件");

        init(dataEntity);
    }


    /**
     * 插件执行对应的核销类型Id
     *
     * @return 核销类型Id
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_LDPP);
    }


    private void init(DynamicObject dataEntity) {

        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
        for (DynamicObject detail : entry) {
            assistBillType = detail.getDynamicObject("billtype").getString("id");
            Long assistBillId = detail.getLong("billid");
            Long assistBillEntryId = detail.getLong("billentryid");
            // One database load per detail, even when several details point at the same bill.
            assistBill = BusinessDataServiceHelper.loadSingle(assistBillId, assistBillType);
            if ("tdm_export_declaration".equals(assistBillType)) {
                detail.set("trade", assistBill.getDynamicObject("consignee").getString("name"));
                // The matching declaration line is found by id; if none matches, get() throws
                // NoSuchElementException.
                DynamicObject export = assistBill.getDynamicObjectCollection("entryentity").stream().filter(item->assistBillEntryId.equals(item.getLong("id"))).findFirst().get();
                unit = export.getDynamicObject("tradeunit").getLong("id");
                detail.set("goodsname", export.getDynamicObject("hscode").getString("name"));
                detail.set("billname", ResManager.loadKDString("出口报关单",  "HxResultFormplugin_0", "mpscmm-mscommon-writeoff", new Object[0]));
            } else if ("rim_inv_special".equals(assistBillType)) {
                DynamicObject rim = assistBill.getDynamicObjectCollection("items").stream().filter(item->assistBillEntryId.equals(item.getLong("id"))).findFirst().get();
                detail.set("unit", unit);
                detail.set("billqty", rim.getBigDecimal("num"));
                detail.set("billname", ResManager.loadKDString("进项发票",  "HxResultFormplugin_1", "mpscmm-mscommon-writeoff", new Object[0]));
            } else if("sim_vatinvoice".equals(assistBillType)){
                detail.set("unit", unit);
                DynamicObject sim = assistBill.getDynamicObjectCollection("items").stream().filter(item->assistBillEntryId.equals(item.getLong("id"))).findFirst().get();
                detail.set("billqty", sim.getBigDecimal("num"));
                detail.set("billname", ResManager.loadKDString("出口发票",  "HxResultFormplugin_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }
        }
    }

}
