/*
 * Fills the allocation details of a write-off record before it is saved, for three foreign-trade
 * and production write-off types, from preloaded export declarations, input invoices and output
 * VAT invoices. The two-argument beforeWfRecordGenerate hands off to process, which first indexes
 * the supplied WriteOffObjectBase list by bill type and primary key. It then gives each detail an
 * allocated amount, tax rate, unit and bill name. Finally it sums the allocated amounts per bill
 * type into an exchange cost ratio and writes that ratio, the enterprise kind and the tax
 * organisation onto the record header.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class CktsThreeBillWriteOffPlugin implements IWriteOffPlugin {
    private final static Log logger = LogFactory.getLog(CktsThreeBillWriteOffPlugin.class);

    /**
     * 设置核销引用的辅单据引用字段
     * @return key-单据类型； value-保存数据实体对象属性
     */
    @Override
    public Map<String,Set<String>> preparePropKey(){
        // Keys are assist bill type numbers and values are property paths to load for them; every
        // value process reads from a WriteOffObjectBase of that type must come from these paths.
        HashMap<String,Set<String>> hashMap= new HashMap<String,Set<String>>();
        hashMap.put("tdm_export_declaration", Sets.newHashSet("entryentity.firstunit.name","entryentity.firstunitqty",
                "entryentity.secondunit.name","entryentity.secondunitqty","entryentity.tradeunit.name","entryentity.tradeqty","entryentity.mylaj","consignee.name","org.id","entryentity.mylaj","entryentity.itemno","entryentity.hscode.edrate","entryentity.hscode.name"));
        hashMap.put("rim_inv_special",Sets.newHashSet("items.unit","items.num","items.detail_amount","items.tax_rate"));
        hashMap.put("rim_inv_electric",Sets.newHashSet("items.unit","items.num","items.detail_amount","items.tax_rate"));
        hashMap.put("sim_vatinvoice",Sets.newHashSet("items.unit","items.num","items.amount","items.taxrate"));
        return hashMap;
    }

    /**
     * 插件执行对应的核销类型Id
     * @return 核销类型Id
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Only these three write-off type ids reach this plugin; the other plugin in this package
        // covers a different type.
        return CommonUtils.getIdSet(
                WriteOffTypeIdConst.HXLB_WMQY_SDPP,
                WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP,
                WriteOffTypeIdConst.HXLB_SCQY);
    }


    /**
     * 保存之前的动作，可以对保存实体直接修改
     * @param dataEntity
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject dataEntity) {

    }

    /**
     * This overload, with the preloaded assist bill objects, does all the work; the
     * single-argument overload above does nothing.
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject wfBill, List<WriteOffObjectBase> wfObjectBase) {
        process(wfBill, wfObjectBase);
    }

    private void process(DynamicObject wfBill, List<WriteOffObjectBase> wfObjectBase) {
        // Stays 0 unless an export declaration detail sets it, and is written as taxorg at the
        // end.
        Long org = 0L;

        DynamicObjectCollection entry = wfBill.getDynamicObjectCollection("entry");
        if (entry.size() == 0) {
            return;
        }
        // Chooses both the unit column read below and, at the end, whether the record is a
        // foreign-trade or a production one.
        long typeId = wfBill.getLong("writeofftypeid.id");
        long start = System.currentTimeMillis();

        String sourceUnitCol = TaxcWriteOffUtil.getSourceUnitColByTypeId(typeId);
        // Only the last path segment is used as the property key, e.g. a column "a.b.unitid" reads
        // "unitid".
        String[] units = sourceUnitCol.split("\\.");

        long queryStart = System.currentTimeMillis();
        // Each map is keyed by the object's primary key as a string and is looked up with a
        // detail's billentryid, so each detail needs an object whose key equals its billentryid.
        Map<String,WriteOffObjectBase> exportMap = new HashMap(8);
        Map<String, WriteOffObjectBase> rimMap = new HashMap(8);
        Map<String, WriteOffObjectBase> simMap = new HashMap(8);
        for(WriteOffObjectBase writeOffObjectBase : wfObjectBase){
            String wfBillNumber = writeOffObjectBase.getWfBillEntity().getString("writeoffbillnumber");
            if("tdm_export_declaration".equals(wfBillNumber)){
                exportMap.put(writeOffObjectBase.getPkValue().toString(),writeOffObjectBase);
            }else if ("rim_inv_special".equals(wfBillNumber) || "rim_inv_electric".equals(wfBillNumber)) {
                rimMap.put(writeOffObjectBase.getPkValue().toString(),writeOffObjectBase);
            }else if("sim_vatinvoice".equals(wfBillNumber)){
                simMap.put(writeOffObjectBase.getPkValue().toString(),writeOffObjectBase);
            }else {
                // Any supplied object whose bill type is not one of the four handled types stops
                // the whole write-off with a business exception naming that type.
                throw new KDBizException(String.format(ResManager.loadKDString("单据类型无法处理:%s", "CktsThreeBillWriteOffPlugin_5", "mpscmm-mscommon-writeoff", new Object[0]), wfBillNumber == null ? "null" : wfBillNumber));
            }
        }
        long queryEnd = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:批量查询原单,cost:{}ms", (queryEnd - queryStart));
        }

        String ckfp = ResManager.loadKDString("出口发票",  "CktsThreeBillWriteOffPlugin_3", "mpscmm-mscommon-writeoff", new Object[0]);
        String jxfp = ResManager.loadKDString("进项发票",  "CktsThreeBillWriteOffPlugin_2", "mpscmm-mscommon-writeoff", new Object[0]);
        String ckbgd = ResManager.loadKDString("出口报关单",  "CktsThreeBillWriteOffPlugin_1", "mpscmm-mscommon-writeoff", new Object[0]);
        // 循环处理
        String assistBillType;
        Long assistBillEntryId;

        BigDecimal billQty;
        BigDecimal billAmt;

        // Details whose bill type matches none of the three branches are left unchanged and are
        // also left out of the sums below.
        for (DynamicObject rateAllocation : entry) {
            // 辅单据类型
            assistBillType = rateAllocation.getDynamicObject("billtype").getString("id");
            assistBillEntryId = rateAllocation.getLong("billentryid");

            if("tdm_export_declaration".equals(assistBillType)){
                WriteOffObjectBase writeOffObjectBase = exportMap.get(assistBillEntryId.toString());

                rateAllocation.set("trade", writeOffObjectBase.getValue("consignee.name"));//贸易所
                String unitColumn = units[units.length-1];
                Long unit = (Long) writeOffObjectBase.getValue(unitColumn);//海关编码单位id

                // Overwritten by each export detail, so the last one in entry order decides the
                // tax organisation.
                org = (Long) writeOffObjectBase.getValue("org.id");

                BigDecimal mylaj = (BigDecimal)writeOffObjectBase.getValue("mylaj");//美元离岸价
                BigDecimal billqty = rateAllocation.getBigDecimal("billqty");//原单单位数量
                BigDecimal qty = rateAllocation.getBigDecimal("qty");//核销数量（第二单位数量）
                // Allocates the FOB dollar price pro rata to the written-off quantity at 2
                // decimals, e.g. qty 3, mylaj 1000, billqty 4 gives 750.00; a zero billqty makes
                // divide throw ArithmeticException.
                BigDecimal ftje = qty.multiply(mylaj).divide(billqty, 2, RoundingMode.HALF_UP);
                rateAllocation.set("ftje", ftje);//分摊金额
                rateAllocation.set("invoicecode", writeOffObjectBase.getValue("itemno"));//发票号码
                // The HS code rate is held as a percentage, so it is divided by 100 (e.g. 13
                // becomes 0.13); a missing rate becomes 0.
                rateAllocation.set("taxrate", writeOffObjectBase.getValue("hscode.edrate")==null?BigDecimal.ZERO:((BigDecimal)writeOffObjectBase.getValue("hscode.edrate")).divide(BigDecimal.TEN.multiply(BigDecimal.TEN)));//税率
                rateAllocation.set("unit", unit);//单位
                rateAllocation.set("unit_id", unit);//辅单位
                rateAllocation.set("goodsname", writeOffObjectBase.getValue("hscode.name"));//物品名称
                rateAllocation.set("billname",ckbgd);//原单类型名称
            }else if ("rim_inv_special".equals(assistBillType) || "rim_inv_electric".equals(assistBillType)) {
                WriteOffObjectBase writeOffObjectBase = rimMap.get(assistBillEntryId.toString());
                String invoiceUnit = (String)writeOffObjectBase.getValue("unit");
                // With a rate of one, curQty is just qty rescaled to 10 decimals, and that value
                // is written back to the detail.
                BigDecimal unitRate = BigDecimal.ONE;
                BigDecimal qty = rateAllocation.getBigDecimal("qty");
                BigDecimal curQty = qty.divide(unitRate, 10, RoundingMode.HALF_UP);

                rateAllocation.set("qty", curQty);//数量

                billQty = (BigDecimal)writeOffObjectBase.getValue("num");//原单数量
                billAmt = (BigDecimal)writeOffObjectBase.getValue("detail_amount");//原单金额
                // Same pro rata rule as above, using the invoice line amount: e.g. curQty 2,
                // detail_amount 500, num 10 gives 100.00.
                BigDecimal ftje = curQty.multiply(billAmt).divide(billQty, 2, RoundingMode.HALF_UP);

                rateAllocation.set("ftje", ftje);//分摊金额
                rateAllocation.set("taxrate", writeOffObjectBase.getValue("tax_rate"));//税率
                Object unitid = TaxcWriteOffUtil.getUnitId(invoiceUnit);
                rateAllocation.set("unit", unitid);//单位
                rateAllocation.set("billqty", billQty);//原单数量
                if ("rim_inv_electric".equals(assistBillType)) {
                    // The reassigned name stays in jxfp for every input invoice detail handled
                    // after this one in the loop.
                    jxfp = ResManager.loadKDString("进项数电专票",  "CktsThreeBillWriteOffPlugin_4", "mpscmm-mscommon-writeoff", new Object[0]);
                }
                rateAllocation.set("billname",jxfp);//原单类型名称
            }else if("sim_vatinvoice".equals(assistBillType)){
                WriteOffObjectBase writeOffObjectBase = simMap.get(assistBillEntryId.toString());
                String invoiceUnit = (String)writeOffObjectBase.getValue("unit");
                BigDecimal unitRate = BigDecimal.ONE;
                BigDecimal qty = rateAllocation.getBigDecimal("qty");
                BigDecimal curQty = qty.divide(unitRate, 10, RoundingMode.HALF_UP);
                rateAllocation.set("qty", curQty);//数量
                BigDecimal invoiceqty = (BigDecimal)writeOffObjectBase.getValue("num");//原单数量
                BigDecimal invoiceamt = (BigDecimal)writeOffObjectBase.getValue("amount");//原单金额
                BigDecimal ftje = curQty.multiply(invoiceamt).divide(invoiceqty, 2, RoundingMode.HALF_UP);
                rateAllocation.set("ftje", ftje);//发票原币摊入金额
                Object unitid = TaxcWriteOffUtil.getUnitId(invoiceUnit);
                rateAllocation.set("unit", unitid);//单位
                //税率
                BigDecimal taxrateBig = getBigDecimalTaxrate((String) writeOffObjectBase.getValue("taxrate"));
                rateAllocation.set("taxrate",taxrateBig );
                rateAllocation.set("billqty",invoiceqty);
                rateAllocation.set("billname",ckfp);//原单类型名称
            }
        }
        long queryEnd2 = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:循环处理分摊,cost:{}ms", (queryEnd2 - queryEnd));
        }

        // 换汇成本为进项发票摊入金额合计与出口报关单摊入金额合计的比值
        Map<String, List<DynamicObject>> collect = entry.stream().collect(Collectors.groupingBy(p -> p.getString("billtype.id")));
        List<DynamicObject> exportListDetails = collect.getOrDefault("tdm_export_declaration", new ArrayList<DynamicObject>(0));
        // Only the first export detail's rate is used as the refund rate; with no export details
        // it is 0.
        BigDecimal refundRates = exportListDetails.isEmpty() ? BigDecimal.ZERO : exportListDetails.get(0).getBigDecimal("taxrate");
        BigDecimal exportSum = exportListDetails.stream()
                .map(t -> t.getBigDecimal("ftje"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        List<DynamicObject> inputInvoiceDetails = new ArrayList<DynamicObject>(collect.getOrDefault("rim_inv_special", new ArrayList<DynamicObject>(0)));
        inputInvoiceDetails.addAll(collect.getOrDefault("rim_inv_electric", new ArrayList<DynamicObject>(0)));
        BigDecimal invoiceSum = inputInvoiceDetails.stream()
                .map(t -> {
                    BigDecimal ftje1 = t.getBigDecimal("ftje");
                    BigDecimal taxrate = t.getBigDecimal("taxrate");
                    // 加权分摊平均，使用分录上的分摊金额(加权分摊)
                    if (refundRates.compareTo(BigDecimal.ZERO) != 0 && taxrate.compareTo(refundRates) >= 0) {
                        return ftje1.multiply(BigDecimal.ONE.add(taxrate).subtract(refundRates));
                    } else {
                        return ftje1;
                    }
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Ratio of weighted input invoice amounts to export amounts at 2 decimals, e.g. 104 / 50 =
        // 2.08; output VAT invoices take no part, and a zero export sum yields 0 and avoids
        // dividing by zero.
        final BigDecimal hhcb = BigDecimal.ZERO.compareTo(exportSum) == 0
                ? BigDecimal.ZERO
                : invoiceSum.divide(exportSum, 2, RoundingMode.HALF_UP);

        // 核销生成的凭证草稿
        wfBill.set("iscreatedraft", 0);
        // Only the foreign-trade types store the exchange cost; the production type records just
        // the enterprise kind.
        if (typeId == WriteOffTypeIdConst.HXLB_WMQY_SDPP || typeId == WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP) {
            // 外贸企业
            wfBill.set("hhcb", hhcb);
            wfBill.set("qylx", "wmqy");

        } else if (typeId == WriteOffTypeIdConst.HXLB_SCQY) {
            // 生产企业
            wfBill.set("qylx", "scqy");
        }
        wfBill.set("taxorg", org);
        long end = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:计算换汇成本,cost:{}ms", (end - queryEnd2));
            logger.debug("logflag:整体process执行,cost:{}ms", (end - start));
        }
    }

    /**
     * Turns "13%" into 0.13 by stripping the sign and dividing by 100, while "0.13" is parsed as
     * is; non-numeric text throws NumberFormatException and null throws NullPointerException.
     */
    private BigDecimal getBigDecimalTaxrate(String taxrate){
        if(taxrate.endsWith("%")){
            return new BigDecimal(taxrate.replace("%","")).divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
        }
        return new BigDecimal(taxrate);
    }
}
