/*
 * Reverses bill write-back when write-off records are undone, inside the kdtx consistency
 * framework. Records are processed in batches. Sale-out records whose producttype is kitchild are
 * set aside. The rest go through the inherited resolveWFRecords, which yields one CommonParam per
 * write-off object. Each group is stamped with a fresh uniquekey and routed, by the inherited
 * isAPWriteOff or isARWriteOff check, to a chain of ECServiceHelper.execute steps that all use the
 * service "msmod_backwriteoff_mservice" with different step names. Kit child records are reversed
 * afterwards by a direct SQL update on sale-out entries.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.writeback.AbstractWriteBackBillByMService;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

public class ReWriteBackBillByPlugin extends AbstractWriteBackBillByMService implements IKdtxUnWfPlugin {

    protected static final Log logger = LogFactory.getLog(ReWriteBackBillByPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Eight write-off types trigger this plugin; red-flush and receive types share the same
        // handling.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR,
                WriteOffTypeIdConst.HXLB_SALE,
                WriteOffTypeIdConst.HXLB_PRODUCT_OM,
                WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PURRECEIVE,
                WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_OM_PUR
        );
    }

    /**
     * 参数为核销明细DY
     */
    @Override
    public void kdtxBackWfPlugin(List<DynamicObject> records) {

        // Batches hold at most 20000 records, so 45000 records give 20000, 20000 and 5000. An
        // empty input gives no batches, so recordList.get(0) below is only reached on a non-empty
        // batch.
        Lists.partition(new ArrayList<>(records), 20000)
                .forEach(recordList -> {
                    // Kit child records bypass resolveWFRecords and are handled only by
                    // doChildRecordWriteBack. Whether producttype exists is read from the first
                    // record's entity type and applied to the whole batch.
                    List<DynamicObject> childRecords = new ArrayList<>(16);
                    List<DynamicObject> otherRecords = new ArrayList<>(16);
                    // 判断核销记录是否包含 producttype 字段
                    boolean hasProductType = recordList.get(0).getDataEntityType().getProperties().containsKey("producttype");
                    // 1、判断核销记录是否包含子件RECORD
                    for (DynamicObject record : recordList) {
                        // compareTo(...) == 0 compares by numeric value, not by Long identity.
                        Long writeTypeId = record.getLong("writeofftypeid_id");
                        // 如果是出库单且单据明细物料类型为 子件
                        if(hasProductType && WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0
                                && "kitchild".equals(record.getString("producttype"))){
                            childRecords.add(record);
                        }else {
                            otherRecords.add(record);
                        }
                    }

                    // 2、将所有的核销记录，组装成参数转换成单据维度
                    // 获取反写参数 Container用于保存反写参数
                    Map<Long, Object[]> paramMap = resolveWFRecords(otherRecords);

                    // 遍历每种核销记录，每种核销记录需要充分考虑【反写参数】的组装和应用策略
                    for (Map.Entry<Long, Object[]> key2Params : paramMap.entrySet()) {
                        // 获取当前Key(核销对象)、反写参数
                        Long key = key2Params.getKey();
                        // Only params[0], the CommonParam, is used here.
                        Object[] params = key2Params.getValue();
                        // 反写参数
                        CommonParam ecParam = (CommonParam) params[0];
                        // 根据反写参数中的“disposeList”获取表单单据
                        List<Map<String, Object>> disposeList = (List<Map<String, Object>>) ecParam.get("disposeList");

                        // Every dispose row of this group carries the same global id, which is
                        // written into the maps before they are sent.
                        long uniqueKey = getUniqueKey();
                        for (Map<String, Object> dispose : disposeList) {
                            dispose.put("uniquekey",uniqueKey);
                        }
                        if (this.isAPWriteOff(key)) {
                            // 核销类型是【应付类型】
                            logger.info("调用核销反写入库单，请求参数：" + ecParam);
                            // AP branch: the parameter is built by the inherited
                            // copyAndAss2VerifyAmt from ecParam. The dispose maps changed further
                            // down are the ones held in ecParam's disposeList.
                            ECServiceHelper.execute("msmod_backwriteoff_mservice",
                                    "msmod_backwriteoff_wbpur",
                                    "fi", "ap", "scm", "ApUnVerifyWBPurEC", copyAndAss2VerifyAmt(ecParam), "");

                            // Result of pur's isCQConfig; unboxed at the next line, and only when
                            // it is true is supplier collaboration notified.
                            Boolean isCQConfig = doPurService();
                            if(isCQConfig) {
                                // A second id overwrites the first in the same dispose maps, so
                                // this step's key differs from the one already stamped for the AP
                                // step.
                                long uniqueKey2 = getUniqueKey();
                                for (Map<String, Object> dispose : disposeList) {
                                    dispose.put("uniquekey",uniqueKey2);
                                }
                                CommonParam ecParam2 = new CommonParam();
                                // Here the verify flag sits on the parameter itself, and the list
                                // goes under "disposelist" in lower case. The AR branch instead
                                // uses "disposeList" and per-row flags.
                                ecParam2.put("isverify", false);
                                ecParam2.put("disposelist", disposeList);
                                logger.info("调用核销反写供应商协同,请求参数：" + ecParam2);
                                ECServiceHelper.execute("msmod_backwriteoff_mservice",
                                        "msmod_backwriteoff_wbsmcpur",
                                        "scm", "pur", "scm", "IVerifyService", ecParam2, "");
                            }
                        } else if (this.isARWriteOff(key)) {
                            // 核销类型是【应收类型】
                            logger.info("调用核销反写出库单,请求参数:" + ecParam);
                            ECServiceHelper.execute("msmod_backwriteoff_mservice",
                                    "msmod_backwriteoff_wbsal",
                                    "fi", "ar", "scm", "ArUnVerifyWBSalEC", copyAndAss2VerifyAmt(ecParam), "");

                            // Only the sale-out write-off object also reverses the finance AR bill
                            // and the performance cost. Other AR objects stop after the sale-out
                            // write-back.
                            if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(key) == 0) {
                                for (Map<String, Object> dispose : disposeList) {
                                    // Mutates the same maps held by ecParam and later read for the
                                    // performance-cost sets.
                                    dispose.put("isverify", false);
                                }
                                CommonParam ecParam2 = new CommonParam();
                                ecParam2.put("disposeList", disposeList);
                                logger.info("调用核销反写财务应收单,请求参数:" + ecParam2);
                                ECServiceHelper.execute("msmod_backwriteoff_mservice",
                                        "msmod_backwriteoff_wbfiar",
                                        "fi", "ar", "scm", "ArVerifyDisposeECService", ecParam2, "");

                                // 调用履约成本
                                CommonParam performanceCostEcParam = new CommonParam();
                                Set<Object> recordIds = new HashSet<>(16);
                                Set<Object> new_ids = new HashSet<>(16);
                                Set<Object> new_entryids = new HashSet<>(16);
                                Set<Object> revcfmids = new HashSet<>(16);
                                Set<Object> revcfmentryids = new HashSet<>(16);
                                // Only the first asstdata entry of each row is read. Charged-off
                                // rows are skipped. For example, three rows with one flagged
                                // ischargeoff fill each set from two rows, and two rows sharing a
                                // pk add that pk once.
                                for (Map<String, Object> dispose : disposeList) {
                                    Map<String, Object> asstData = ((List<Map<String, Object>>) dispose.get("asstdata")).get(0);
                                    // A missing flag counts as false, so only an explicit true
                                    // skips the row.
                                    if ((asstData.get("ischargeoff") != null && (Boolean) asstData.get("ischargeoff"))
                                            || (asstData.get("hadchargeoff") != null && (Boolean) asstData.get("hadchargeoff"))) {
                                        continue;
                                    }
                                    revcfmids.add(asstData.get("asstpk"));
                                    revcfmentryids.add(asstData.get("asstentrypk"));
                                    new_ids.add(dispose.get("pk"));
                                    new_entryids.add(dispose.get("entrypk"));
                                    recordIds.add(dispose.get("recordid"));
                                }

                                // isreserve false marks this call as the reversing direction.
                                performanceCostEcParam.put("isreserve", false);
                                performanceCostEcParam.put("recordids",recordIds);
                                performanceCostEcParam.put("ids",new_ids);
                                performanceCostEcParam.put("entryids",new_entryids);
                                performanceCostEcParam.put("revcfmids",revcfmids);
                                performanceCostEcParam.put("revcfmentryids",revcfmentryids);

                                logger.info("ReWriteBackBillByPlugin调用核销结转履约成本一致性处理,请求参数："+performanceCostEcParam.toString());
                                // Called even when every row was skipped and all five sets are
                                // empty.
                                ECServiceHelper.execute("msmod_backwriteoff_mservice",
                                        "msmod_writeoff_arperformanceCost",
                                        "fi", "ar", "scm", "PerformanceCostsDisposeVerifyECService", performanceCostEcParam, "");
                            }
                        }
                    }

                    // 反写子件生成的核销记录
                    if(!childRecords.isEmpty()){
                        // Child records are written back only after all group EC steps of the
                        // batch.
                        doChildRecordWriteBack(childRecords);
                    }

                });

    }

    /** 执行子件记录回写
     * @param childRecords
     */
    private void doChildRecordWriteBack(List<DynamicObject> childRecords){

        // Each parameter row follows the placeholder order: quantity twice, base quantity twice,
        // entry id, then bill id. For example, verifyqty 3 adds 3 to funverifyqty and subtracts 3
        // from fverifyqty.
        List<Object[]> paramList = new ArrayList<>(16);
        for (DynamicObject record : childRecords) {
            BigDecimal verifyQty = record.getBigDecimal("verifyqty");
            BigDecimal verifyBaseQty = record.getBigDecimal("verifybaseqty");
            Long billId = record.getLong("billid");
            Long billEntryId = record.getLong("billentryid");

            Object[] param = new Object[]{
                    verifyQty, verifyQty,
                    verifyBaseQty, verifyBaseQty,
                    billEntryId, billId};

            paramList.add(param);
        }

        // 执行UPDATE SQL
        try (TXHandle h = TX.required()) {
            // TX.required joins the current transaction or opens one. On any exception it marks
            // rollback and rethrows, so the enclosing work is rolled back too.
            try {
                // 执行更新
                if (!paramList.isEmpty()) {
                    String sql = "update t_im_saloutbillentry_r set " +
                            " funverifyqty = funverifyqty+?,fverifyqty = fverifyqty-?, " +
                            " funverifybaseqty = funverifybaseqty+?,fverifybaseqty = fverifybaseqty-? " +
                            " where fentryid=? and fid = ?";

                    logger.info("SQL:" + sql);
                    logger.info("Param:" + SerializationUtils.toJsonString(paramList));
                    // One batch statement on the "scm" route for all child rows.
                    DB.executeBatch(new DBRoute("scm"), sql, paramList);
                }
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

 private Boolean doPurService(){
        // Reads pur's isCQConfig setting through a remote call with no arguments.
        return (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur",
                "IBillGenericService", "isCQConfig", new Object[]{});
 }

    private long getUniqueKey(){
       // Global unique long id used as the dispose uniquekey.
       return DB.genGlobalLongId();
    }

}
