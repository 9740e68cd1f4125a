/*
 * Writes write-off results back to the source bills. Records are handled in chunks of at most
 * 20000: the inherited resolveWFRecords groups each chunk by key, every disposal map in a group
 * gets a fresh global id, and the group goes to AP-side or AR-side eventual-consistency services.
 * AP groups may also call the supplier-collaboration service, depending on the pur service flag.
 * The sales-outbound key also triggers the finance receivable and performance-cost services, which
 * skip charge-off entries. If the record entity has a producttype property, kit child quantities
 * are then written straight into the sales outbound entry table inside a transaction.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.writeback.AbstractWriteBackBillByMService;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

public class WriteBackBillByPlugin extends AbstractWriteBackBillByMService implements IKdtxWfPlugin {

    protected static final Log logger = LogFactory.getLog(WriteBackBillByPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Eight write-off type ids; the caller uses them to decide which records reach this
        // plugin.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH, WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH, WriteOffTypeIdConst.HXLB_OM_PUR);
    }

    /**
     * 核销反写调用点
     *
     * @param records 核销记录
     * @throws KDBizException 调用最终一致性服务失败时抛出
     */
    @Override
    public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> kdtxRecordParam) throws KDBizException {

        logger.info("进入核销方法WriteBackBillByPlugin");

        // Records are copied into a list and split into consecutive sublists of at most 20000, so
        // 45000 records become chunks of 20000, 20000 and 5000. partition never yields an empty
        // sublist, which keeps the later get(0) valid; an empty input runs no chunk at all.
        Lists.partition(new ArrayList<>(records), 20000).forEach(recordList -> {
            // Each key is tested against the AP and AR write-off checks below; slot 0 of the value
            // must be a CommonParam holding "disposeList", and slot 1 the business info strings.
            Map<Long, Object[]> paramMap = resolveWFRecords(recordList);

            for (Map.Entry<Long, Object[]> key2Params : paramMap.entrySet()) {
                Long key = key2Params.getKey();
                Object[] params = key2Params.getValue();

                CommonParam ecParam = (CommonParam) params[0];
                List<String> businessInfo = (List<String>) params[1];

                // The disposal maps are changed in place, so every key put below stays visible to
                // the later service calls that reuse this same list.
                List<Map<String, Object>> disposeList = (List<Map<String, Object>>) ecParam.get("disposeList");
                // One global id per key group, so every disposal entry in the group carries the
                // same uniquekey.
                long uniqueKey = getUniqueKey();
                for (Map<String, Object> dispose : disposeList) {
                    dispose.put("uniquekey", uniqueKey);
                }

                // 根据不同的单据执行不同的逻辑
                if (isAPWriteOff(key)) {

                    logger.info("调用核销反写入库单，请求参数：" + ecParam);
                    // Any failure becomes a KDBizException, which stops the remaining groups and
                    // chunks.
                    try {
                        ECServiceHelper.execute("msmod_writeoff_mservice", "msmod_writeoff_wbpur", "fi", "ap", "scm", "ApVerifyWBPurEC", businessInfo, copyAndAss2VerifyAmt(ecParam), "");
                    } catch (Exception e) {
                        logger.error("调用最终一致性失败。", e);
                        throw new KDBizException(ResManager.loadKDString("调用最终一致性失败。", "WriteBackBillByPlugin_0", "mpscmm-mscommon-writeoff", new Object[0]));
                    }

                    // The supplier-collaboration call runs only when the pur service's isCQConfig
                    // returns true.
                    Boolean isCQConfig = doPurService();
                    if(isCQConfig){
                        // A second id overwrites uniquekey on the same maps, so this call carries
                        // a key different from the AP write-back call above.
                        long uniqueKey2 = getUniqueKey();
                        for (Map<String, Object> dispose : disposeList) {
                            dispose.put("uniquekey", uniqueKey2);
                        }
                        // 还需要调用供应商协同的服务-核销状态反写
                        CommonParam ecParam2 = new CommonParam();
                        // This service reads the list under the lowercase key "disposelist",
                        // unlike the "disposeList" key used by the other calls.
                        ecParam2.put("isverify", true);	//是否核销时反写采购单
                        ecParam2.put("disposelist", disposeList);
                        logger.info("调用核销反写供应商协同,请求参数:" + ecParam2);
                        // Not wrapped in try/catch, so exceptions from this call propagate
                        // unchanged.
                        ECServiceHelper.execute("msmod_writeoff_mservice", "msmod_writeoff_wbsmcpur", "scm", "pur", "scm", "IVerifyService", ecParam2, "");
                    }
                } else if (isARWriteOff(key)) {

                    logger.info("调用核销反写出库单，请求参数:" + ecParam);
                    try {
                        ECServiceHelper.execute("msmod_writeoff_mservice", "msmod_writeoff_wbsal", "fi", "ar", "scm", "ArVerifyWBSalEC", businessInfo, copyAndAss2VerifyAmt(ecParam), "");
                    } catch (Exception e) {
                        logger.error("调用最终一致性失败。", e);
                        throw new KDBizException(ResManager.loadKDString("调用最终一致性失败。", "WriteBackBillByPlugin_0", "mpscmm-mscommon-writeoff", new Object[0]));
                    }
                    // compareTo is used so the two Long values are compared by value, not by
                    // reference.
                    if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(key) == 0) {
                        // 如果是销售出库单，还需要调用反写财务应收单的服务
                        for (Map<String, Object> dispose : disposeList) {
                            // Flags each disposal map as a write-off write-back before it is
                            // passed to the finance receivable service.
                            dispose.put("isverify", true);
                    	}
	                    CommonParam ecParam2 = new CommonParam();
	                    ecParam2.put("disposeList", disposeList);
	                    logger.info("调用核销反写财务应收单,请求参数：" + ecParam2);
	                    ECServiceHelper.execute("msmod_writeoff_mservice", "msmod_writeoff_wbfiar", "fi", "ar", "scm", "ArVerifyDisposeECService", ecParam2, "");

                        CommonParam performanceCostEcParam = new CommonParam();
                        Set<Object> recordIds = new HashSet<>(16);
                        Set<Object> salOutIds = new HashSet<>(16);
                        Set<Object> salOutEntryIds = new HashSet<>(16);
                        Set<Object> revcfmIds = new HashSet<>(16);
                        Set<Object> revcfmEntryIds = new HashSet<>(16);
                        // Only the first asstdata element of each disposal is read; an entry whose
                        // ischargeoff or hadchargeoff is true is skipped, and a null flag counts
                        // as false.
                        for (Map<String, Object> dispose : disposeList) {
                            Map<String, Object> asstData = ((List<Map<String, Object>>)dispose.get("asstdata")).get(0);
                            if(asstData.get("ischargeoff")!=null && (Boolean)asstData.get("ischargeoff")
                               || asstData.get("hadchargeoff")!=null && (Boolean)asstData.get("hadchargeoff")){
                                continue;
                            }
                            revcfmIds.add(asstData.get("asstpk"));
                            revcfmEntryIds.add(asstData.get("asstentrypk"));
                            salOutIds.add(dispose.get("pk"));
                            salOutEntryIds.add(dispose.get("entrypk"));
                            recordIds.add(dispose.get("recordid"));
                        }
                        // The sets drop duplicate ids, so several disposals for one outbound bill
                        // send that bill id only once.
                        performanceCostEcParam.put("isreserve", true);
                        performanceCostEcParam.put("recordids", recordIds);
                        performanceCostEcParam.put("ids", salOutIds);
                        performanceCostEcParam.put("entryids", salOutEntryIds);
                        performanceCostEcParam.put("revcfmids", revcfmIds);
                        performanceCostEcParam.put("revcfmentryids", revcfmEntryIds);
                        logger.info("WriteBackBillByPlugin调用核销结转履约成本一致性处理,请求参数："  + performanceCostEcParam.toString());
                        ECServiceHelper.execute("msmod_writeoff_mservice", "msmod_writeoff_arperformanceCost", "fi","ar","scm", "PerformanceCostsDisposeVerifyECService", performanceCostEcParam, "");
                    }
                }
            }

            // 通过记录是否有产品类型属性判断，做兼容处理：
            boolean hasProductType = recordList.get(0).getDataEntityType().getProperties().containsKey("producttype");
            if(hasProductType){
                doChildRecordWriteBack(recordList);
            }

        });
    }


    /**
     * 将套件子项核销记录的数量反写到销售出库单分录中去。
     * @param records 核销记录
     */
    private void doChildRecordWriteBack(List<DynamicObject> records){
        // Collects the verify sequence and pid of each sales-outbound record whose producttype is
        // kitparent; these select the matching kit child records.
        Set<Integer> writeOffSeqSet = new HashSet<>(16);
        Set<Long> pidSet = new HashSet<>(16);
        for (DynamicObject record : records) {
            // 取销售出库核销类别下产品类型为套件父项的记录
            Long writeTypeId = record.getLong("writeofftypeid_id");
            if(WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0){
                if("kitparent".equals(record.getString("producttype"))){
                    writeOffSeqSet.add(record.getInt("verifyseq"));
                    pidSet.add(record.getLong("pid"));
                }
            }
        }

        // With no kit parent records there is nothing to query or update.
        if (writeOffSeqSet.isEmpty()) {
            logger.info("WriteBackBillByPlugin:没有套件父项核销记录");
            return;
        }

        QFilter childRecordQ = new QFilter("verifyseq", "in", writeOffSeqSet);
        childRecordQ.and("pid", "in", pidSet);
        childRecordQ.and("producttype", "=", "kitchild");
        // The query reads cal_salwfrecord rows by verify sequence, pid and the kitchild product
        // type, and returns the quantities and bill keys needed for the update.
        DataSet childRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_salwfrecord", "producttype,verifyqty,verifybaseqty,billid,billentryid", childRecordQ.toArray(), null);
        List<Object[]> paramList = new ArrayList<>(16);
        for (Row row : childRecordDS) {
            // Rows that are not kitchild are skipped, so only kit child quantities reach the
            // update.
            if(!"kitchild".equals(row.getString("producttype"))){
                continue;
            }
            BigDecimal verifyQty = row.getBigDecimal("verifyqty");
            BigDecimal verifyBaseQty = row.getBigDecimal("verifybaseqty");
            Long billId = row.getLong("billid");
            Long billEntryId = row.getLong("billentryid");
            // Parameter order follows the SQL placeholders. For example, verifyqty 3 moves
            // funverifyqty from 10 to 7 and fverifyqty from 0 to 3; base quantities move the same
            // way, and the entry id and bill id come last.
            Object[] param = new Object[]{verifyQty, verifyQty, verifyBaseQty, verifyBaseQty, billEntryId, billId};
            paramList.add(param);
        }
        // TX.required runs the batch inside a transaction; on any exception the handle is marked
        // for rollback before the exception is rethrown.
        try (TXHandle txHandle = TX.required()){
            try {
                if (!paramList.isEmpty()) {
                    String sql = "update t_im_saloutbillentry_r set "
                            + " funverifyqty = funverifyqty-?,fverifyqty = fverifyqty+?, "
                            + " funverifybaseqty = funverifybaseqty-?,fverifybaseqty = fverifybaseqty+? "
                            + " where fentryid=? and fid = ?";
                    logger.info("SQL:" + sql);
                    logger.info("Param:" + SerializationUtils.toJsonString(paramList));
                    DB.executeBatch(new DBRoute("scm"), sql, paramList);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }

    }

    private Boolean doPurService(){
        // Calls the pur service's isCQConfig with no arguments and casts the result to Boolean.
        Object result = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig", new Object[0]);
        return (Boolean)result;
    }

    private long getUniqueKey(){
        // Produces a globally unique long used as the uniquekey on disposal entries.
        return DB.genGlobalLongId();
    }

}
