/*
 * Writes off export declaration entries against input invoice and sales invoice entries,
 * converting invoice quantities into the export declaration's unit before comparing them.
 * batchExecute runs execute once per queue group. execute loads the exchange-cost parameters once
 * through init, then takes one of two paths. For whole write-off it records each grouped queue
 * list directly. Otherwise executeFirstSameUnit splits the queues by unit name and calls
 * executeMulUnit, first for each unit found on all three sides and then for the mixed leftovers.
 * Inside executeMulUnit, pickDiffUnitWriteOffObjects and pollQueue cut the three sides to a common
 * number, and reInQueue puts the rest back. The unit-rate cache, the source unit column names and
 * the isOverLimit and isMylajZero flags are shared instance state; execute reads the flags to
 * choose its error message.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Three-bill write-off strategy: export declarations, input invoices and sales invoices,
 * matched with unit conversion.
 */
public class CktsThreeBillWriteOffStrategy extends AbstractWriteOffStrategy {
    private static final Log logger = LogFactory.getLog(CktsThreeBillWriteOffStrategy.class);

    // upper bound of generated write-off records
    private static final int LIMIT_COUNT = 10_000_000;

    /**
     * Key of the result maps returned by executeMulUnit and executeFirstSameUnit. execute reads
     * the same key through the literal "count", which holds the same text.
     */
    private static final String COUNT = "count";

    // positions of export / input invoice / sales invoice queues
    private static final int exportIndex = 0;
    /**
     * executeMulUnit and pickDiffUnitWriteOffObjects also read candidate queues by position, so
     * lists must arrive in the order export, input invoice, sales invoice.
     */
    private static final int rimIndex = 1;
    private static final int simIndex = 2;

    // source unit column of the field mapping
    private String sourceUnitCol = "";
    // last segment of the source unit column
    private String entrySourceUnitCol = "";

    /**
     * Set to true only by isInHhcbRange when a computed exchange cost falls outside the limits.
     * execute reads it only when no record was produced, to choose the over-limit message.
     */
    private Boolean isOverLimit = false;

    private Boolean isMatch = false;

    /**
     * Set to true by pollExportEntry when the export queue runs out without yielding an entry
     * whose mylaj and write-off number are both positive. execute checks it before isOverLimit
     * when nothing was written off.
     */
    private Boolean isMylajZero = false;

    /**
     * Guards init so the control parameter, limits and cache sizing are loaded on the first
     * execute call of this instance only.
     */
    private boolean isInit = false;

    /**
     * Org id read from the first export entry in init and passed to the parameter lookup for
     * hhcbkz.
     */
    private Long org = null;

    /**
     * Control mode read in init; only the value "byrelation" makes pollRimEntry filter input
     * invoices by exchange cost.
     */
    private String hhcbkz = null;

    /**
     * Upper limit of the exchange cost. A cost equal to the limit still passes isInHhcbRange; only
     * a larger one fails.
     */
    private BigDecimal hhcbsx = BigDecimal.ZERO;

    /**
     * Lower limit of the exchange cost. A cost equal to it passes; only a smaller one fails.
     */
    private BigDecimal hhcbxx = BigDecimal.ZERO;


    // key: invoice unit + "_" + export unit id
    private HashMap<String, BigDecimal> unitRateCache = new HashMap<>();


    /**
     * The strategy serves the two write-off type ids returned here.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP);
    }

    /**
     * Each group is executed on its own. A failure in one group is logged and the loop continues
     * with the next group, unless the list holds exactly one group, in which case the exception is
     * rethrown wrapped in a RuntimeException.
     */
    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
        if (queueGroups != null) {
            logger.info("logflag:batchExecute\uff0csize:{}", queueGroups.size());
            for (WriteOffQueueGroup queue : queueGroups) {
                List<IWriteOffQueue> candidateQueues = queue.getCandidateQueues();
                StringBuilder stringBuilder = new StringBuilder();
                try {

                    // Runs before execute because execute drains the candidate queues
                    // (splitDataByUnit polls every entry), so the ids could not be read
                    // afterwards.
                    buildLogDatas(candidateQueues, stringBuilder);

                    execute(schemeContextConfig, candidateQueues);
                } catch (Exception e) {
                    logger.error("logflag: batchExecute", e);
                    stringBuilder.insert(0, ",error detail data id\uff1a");
                    stringBuilder.insert(0, e.getMessage());
                    // With several groups a failure must not stop the others, so only a lone group
                    // propagates its error to the caller.
                    if (queueGroups.size() == 1) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Logs the primary keys of each candidate queue.
     *
     * @param candidateQueue candidate queues
     * @param stringBuilder  collected log text
     */
    private void buildLogDatas(List<IWriteOffQueue> candidateQueue, StringBuilder stringBuilder) {
        // Null queues are skipped. Each remaining queue appends "{billType#[ids]}," to the
        // builder, where ids are the primary keys of all its entries as strings.
        for (int i = 0; i < candidateQueue.size(); i++) {
            if (candidateQueue.get(i) != null) {
                List<String> collect = candidateQueue.get(i).peekAll().stream()
                        .map(item -> item.getPkValue().toString()).collect(Collectors.toList());
                String billType = getBillType(candidateQueue.get(i));
                stringBuilder.append("{");
                stringBuilder.append(billType);
                stringBuilder.append("#");
                stringBuilder.append(JSONObject.toJSONString(collect));
                stringBuilder.append("},");
                if (logger.isDebugEnabled()) {
                    logger.debug("logflag:\u6838\u9500\u961f\u5217\u6570\u636e:" + JSONObject.toJSONString(collect));
                }
                logger.info("logflag:\u51fa\u53e3\u4e09\u5355\u6838\u9500,{}\u961f\u5217\u7684\u6570\u636e\u957f\u5ea6\u4e3a{}", billType, candidateQueue.get(i).size());
            }
        }
    }

    @Override
    public void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        // Null or empty input returns without recording anything and without touching the instance
        // state.
        if (candidateQueues == null || candidateQueues.size() == 0) {
            return;
        }
        logger.info("logflag:\u5f00\u59cb\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6574\u4f53\u6267\u884c");

        // init reads the org from the first entry of queue 0, so that queue is expected to be the
        // export queue.
        init(candidateQueues.get(0));

        long startTime = System.currentTimeMillis();
        // isCompleted is true as soon as any queue is empty. A write-off needs all three kinds of
        // bill, so an empty side fails the whole call with a business exception.
        if (isCompleted(candidateQueues)) {
            throw new KDBizException(
                    ResManager.loadKDString("\u6ca1\u6709\u53ef\u4ee5\u6838\u9500\u7684\u6570\u636e\u3002", "CktsThreeBillWriteOffStrategy_1", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        // In whole mode every export entry must have a positive mylaj, and the grouping comes from
        // wfRecordGroup rather than from unit matching.
        boolean isWhole = isWhole(schemeContextConfig, candidateQueues);
        if (isWhole) {
            validExport(candidateQueues.get(0));

            // Each group list becomes one write-off record. The record type is looked up from the
            // scheme's write-off mode and the record is added to the snapshot holder.
            List<List<IWriteOffQueue>> writeOffQueueGroups = wfRecordGroup(schemeContextConfig, candidateQueues);
            WriteOffTypeContext snapShootHolder = getSnapShootHolder();
            for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
                WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueueList, null, schemeContextConfig);
                recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                snapShootHolder.addRecordBill(recordBill);
            }
            // The whole path ends here, so it never reaches the unit split, the count check or
            // finish.
            return;
        } else {
            // The unit column is read from the field mapping. Entries carry only its last segment,
            // so a source column such as "a.b.c" gives "c". The field must be set before
            // executeFirstSameUnit because splitDataByUnit and isInHhcbRange read it.
            sourceUnitCol = getSourceUnitCol();
            String[] split = sourceUnitCol.split("\\.");
            entrySourceUnitCol = split[split.length - 1];
        }
        Map<String, Object> result = executeFirstSameUnit(schemeContextConfig, candidateQueues, isWhole);
        long endTime = System.currentTimeMillis();
        logger.info("logflag:\u7ed3\u675f\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6574\u4f53\u6267\u884c,cost:{}ms", endTime - startTime);
        // A missing count is treated as zero, which leads to the error branch below.
        int count = (int) result.getOrDefault("count", 0);
        // The cache is cleared before the error checks so the next execute looks the rates up
        // again.
        finish();

        // When no record was produced, the error is chosen in order of priority: missing positive
        // mylaj first, then an exchange cost out of range, and otherwise no usable unit
        // conversion.
        if (count == 0) {
            logger.error("logflag:\u6838\u9500\u5931\u8d25\uff0c\u6ca1\u6709\u5408\u9002\u7684\u5355\u4f4d\u6362\u7b97\u5173\u7cfb\u6216\u6362\u6c47\u6210\u672c\u8ba1\u7b97\u8d85\u51fa\u9650\u5236\u3001\u7f8e\u5143\u79bb\u5cb8\u4ef7\u4e3a0\u3002");
            if (isMylajZero) {
                throw new KDBizException(
                        ResManager.loadKDString("\u6838\u9500\u5931\u8d25\uff0c\u7f8e\u5143\u79bb\u5cb8\u4ef7\u4e0d\u80fd\u4e3a0\uff0c\u8bf7\u5148\u8ba1\u7b97\u51fa\u53e3\u62a5\u5173\u5355\u7684\u7f8e\u5143\u79bb\u5cb8\u4ef7\u3002",
                                "CktsThreeBillWriteOffStrategy_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            if (isOverLimit) {
                throw new KDBizException(
                        ResManager.loadKDString("\u6838\u9500\u5931\u8d25\uff0c\u6362\u6c47\u6210\u672c\u8ba1\u7b97\u8d85\u51fa\u9650\u5236\u3002", "CktsThreeBillWriteOffStrategy_3", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            throw new KDBizException(ResManager.loadKDString("\u6838\u9500\u5931\u8d25\uff0c\u6ca1\u6709\u5408\u9002\u7684\u5355\u4f4d\u6362\u7b97\u5173\u7cfb\u3002", "CktsThreeBillWriteOffStrategy_4", "mpscmm-mscommon-writeoff", new Object[0]));
        }
    }


    /**
     * Clears the unit rate cache.
     */
    private void finish() {
        // Only the rate cache is reset. The flags and the loaded limits keep their values on this
        // instance.
        unitRateCache.clear();
    }

    /**
     * Loads the exchange cost control parameter and its upper and lower limits once.
     *
     * @param iWriteOffQueue export queue
     */
    private void init(IWriteOffQueue iWriteOffQueue) {
        // Only the first call loads parameters. Later calls keep the org, mode and limits taken
        // from that first export entry.
        if (!isInit) {
            WriteOffObjectBase export = iWriteOffQueue.peek();
            org = (Long) export.getValue("org.id");
            // The control mode is read per org; isHhcbkz compares it with "byrelation".
            hhcbkz = CktsThreeBillWriteOffCheckPlugin.getZeroDeclareParameter("tcetr", "hhcbkz", org);

            // The current time is used as the bill date for reading the limit parameters.
            Date billdate = new Date();
            List<String> hhcbsx = CktsThreeBillWriteOffCheckPlugin.queryAssistParams("hhcbsx",
                    ResManager.loadKDString("\u6362\u6c47\u6210\u672c\u4e0a\u9650", "CktsThreeBillWriteOffCheckPlugin_0", "mpscmm-mscommon-writeoff", new Object[0]), billdate);
            List<String> hhcbxx = CktsThreeBillWriteOffCheckPlugin.queryAssistParams("hhcbxx",
                    ResManager.loadKDString("\u6362\u6c47\u6210\u672c\u4e0b\u9650", "CktsThreeBillWriteOffCheckPlugin_1", "mpscmm-mscommon-writeoff", new Object[0]), billdate);
            // Both limit lists must be non-empty, otherwise the write-off is refused. Only the
            // first value of each list is used and parsed as a BigDecimal.
            if (hhcbsx.size() <= 0 || hhcbxx.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("\u65e0\u6cd5\u8bfb\u53d6\u5230\u6362\u6c47\u6210\u672c\u4e0a\u4e0b\u9650\u53c2\u6570\u3002",
                        "CktsThreeBillWriteOffCheckPlugin_4", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            this.hhcbsx = new BigDecimal(hhcbsx.get(0));
            this.hhcbxx = new BigDecimal(hhcbxx.get(0));
            // The cache is recreated with the export queue's size as its initial capacity.
            this.unitRateCache = new HashMap<>(iWriteOffQueue.size());

        }
        this.isInit = true;

    }

    /**
     * True only when the loaded control mode equals "byrelation"; a null mode gives false.
     */
    private boolean isHhcbkz() {
        return "byrelation".equals(this.hhcbkz);
    }

    /**
     * Checks whether the exchange cost of the pair lies within the configured limits.
     *
     * @param export       export declaration entry
     * @param inputInvoice input invoice entry
     * @return false if there is no unit conversion or the cost is out of range
     */
    private boolean isInHhcbRange(WriteOffObjectBase export, WriteOffObjectBase inputInvoice) {
        // Reads the export unit through entrySourceUnitCol, so this is valid only after execute
        // has set that column.
        String expUnitName = (String) export.getValue(entrySourceUnitCol + ".name");
        Long expUnitId = (Long) export.getValue(entrySourceUnitCol);
        String invoiceUnit = (String) inputInvoice.getValue("unit");

        // A null rate means the units cannot be converted. The method then returns false without
        // setting isOverLimit, so that case is reported as a missing conversion.
        BigDecimal unitRate = getUnitRate(expUnitName, expUnitId, invoiceUnit);

        if (unitRate == null) {
            return false;
        }

        // edrate is a percentage and is divided by 100; for example 13 becomes 0.13. A missing
        // edrate counts as zero.
        BigDecimal refundRates = export.getValue("hscode.edrate") == null ? BigDecimal.ZERO
                : ((BigDecimal) export.getValue("hscode.edrate")).divide(BigDecimal.TEN.multiply(BigDecimal.TEN));
        BigDecimal mylaj = (BigDecimal) export.getValue("mylaj");

        // The export quantity column is derived from the unit column by
        // TaxcWriteOffUtil.getSourceNumCol.
        String sourceNumCol = TaxcWriteOffUtil.getSourceNumCol(sourceUnitCol);
        BigDecimal sourceNumber = (BigDecimal) export.getValue(sourceNumCol);
        BigDecimal detailAmount = (BigDecimal) inputInvoice.getValue("detail_amount");
        BigDecimal taxRate = (BigDecimal) inputInvoice.getValue("tax_rate");
        BigDecimal quantity = (BigDecimal) inputInvoice.getValue("num");
        BigDecimal taxFactor = BigDecimal.ONE;

        // The factor rises above 1 only when the invoice tax rate exceeds the refund rate; for
        // example 0.13 and 0.09 give 1.04. Otherwise it stays 1.
        if (taxRate.compareTo(refundRates) > 0) {
            taxFactor = BigDecimal.ONE.add(taxRate).subtract(refundRates);
        }

        // Example: detail amount 1000, export quantity 10, factor 1, mylaj 150, invoice quantity
        // 10 and rate 1 give 1000×10/(150×10×1) = 6.67 after rounding to 2 places. A zero mylaj,
        // quantity or rate makes divide throw an ArithmeticException.
        BigDecimal hhcb = detailAmount.multiply(sourceNumber).multiply(taxFactor).divide(mylaj.multiply(quantity).multiply(unitRate), 2, RoundingMode.HALF_UP);

        // The pair fails when the cost is above the upper limit or below the lower one, and the
        // failure is remembered for execute's error message.
        if (hhcbsx.compareTo(hhcb) < 0 || hhcbxx.compareTo(hhcb) > 0) {
            this.isOverLimit = true;
            return false;
        }
        return true;
    }

    /**
     * The key combines the invoice unit and the export unit id; the export unit name is not part
     * of it. Because containsKey is tested, a null result is cached too, so a failed lookup is not
     * repeated until finish clears the cache.
     */
    private BigDecimal getUnitRate(String expUnitName, Long expUnitId, String invoiceUnit) {
        String key = invoiceUnit + "_" + expUnitId;

        if (unitRateCache.containsKey(key)) {
            return unitRateCache.get(key);
        }

        BigDecimal unitRateFromCache = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnit, expUnitName, expUnitId);
        unitRateCache.put(key, unitRateFromCache);
        return unitRateFromCache;
    }


    /**
     * Checks every export entry without removing any; a single entry with mylaj zero or below
     * rejects the whole batch.
     */
    private void validExport(IWriteOffQueue writeOffQueue) {
        List<WriteOffObjectBase> writeOffObjectBases = writeOffQueue.peekAll();
        for (WriteOffObjectBase poll : writeOffObjectBases) {
            BigDecimal mylaj = (BigDecimal) poll.getValue("mylaj");
            if (mylaj.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(
                        ResManager.loadKDString("\u7f8e\u5143\u79bb\u5cb8\u4ef7\u5927\u4e8e0\u624d\u80fd\u6838\u9500\uff0c\u5b58\u5728\u4e0d\u7b26\u5408\u6761\u4ef6\u7684\u6570\u636e\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "CktsThreeBillWriteOffStrategy_6", "mpscmm-mscommon-writeoff", new Object[0]));
            }
        }
    }

    /**
     * Writes off groups sharing the same unit first, then the remaining data across units.
     *
     * @param schemeContextConfig
     * @param candidateQueues
     * @return
     */
    private Map<String, Object> executeFirstSameUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole) {
        // Returns a map whose COUNT entry holds the total records produced when the cross-unit run
        // happens.
        long startTime = System.currentTimeMillis();
        logger.info("logflag:\u5f00\u59cb\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6267\u884c\u5355\u4f4d\u76f8\u540c\u4f18\u5148\u6838\u9500");
        int count = 0;

        Map<String, Object> result = new HashMap<>();

        // In whole-scheme mode each queue is sorted by its whole flag before the split drains it.
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            if (schemeContextConfig.isWhole()) {
                writeOffQueue.sortByWhole();
            }
        }
        HashMap<Long, String> exportUnitIdMap = new HashMap<>();
        // splitDataByUnit empties the candidate queues into per-unit queues and fills
        // exportUnitIdMap with each export unit id and its name.
        List<Map<String, IWriteOffQueue>> splitData = splitDataByUnit(candidateQueues, exportUnitIdMap);

        Map<String, IWriteOffQueue> queueMapEx = splitData.get(exportIndex);

        // Collects entries for the cross-unit run, one queue per position: export, input invoice,
        // sales invoice.
        List<IWriteOffQueue> multiUnitQueues = new ArrayList<>(4);
        multiUnitQueues.add(new WriteOffObjectQueue());
        multiUnitQueues.add(new WriteOffObjectQueue());
        multiUnitQueues.add(new WriteOffObjectQueue());

        HashSet<String> invoiceUnitNameSet = new HashSet<>();
        invoiceUnitNameSet.addAll(splitData.get(rimIndex).keySet());
        invoiceUnitNameSet.addAll(splitData.get(simIndex).keySet());

        // drop export units that cannot be converted to any invoice unit
        for (Map.Entry<Long, String> entry : exportUnitIdMap.entrySet()) {
            Long unitid = entry.getKey();
            String unitname = entry.getValue();
            boolean canConvert = false;
            // The loop does not stop at the first convertible unit, so every pair is looked up
            // once and cached for the runs that follow.
            for (String invoiceUnitName : invoiceUnitNameSet) {
                BigDecimal unitRateFromCache = getUnitRate(unitname, unitid, invoiceUnitName);
                if (unitRateFromCache != null) {
                    canConvert = true;
                }
            }
            if (!canConvert) {
                queueMapEx.remove(unitname);
            }
        }
        // export units missing in either invoice group go to the cross-unit run
        for (Iterator<Map.Entry<String, IWriteOffQueue>> iterator = queueMapEx.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, IWriteOffQueue> next = iterator.next();
            String key = next.getKey();
            if (splitData.get(rimIndex).containsKey(key) && splitData.get(simIndex).containsKey(key)) {
                continue;
            }
            multiUnitQueues.get(exportIndex).addAll(next.getValue().peekAll());
            iterator.remove();
        }
        logger.info("logflag:\u6bcf\u7ec4\u5355\u4f4d\u5148\u6838\u9500 start");
        long sameUnitStartTime = System.currentTimeMillis();
        Map<String, IWriteOffQueue> exportMap = splitData.get(exportIndex);
        Map<String, IWriteOffQueue> rimMap = splitData.get(rimIndex);
        Map<String, IWriteOffQueue> simMap = splitData.get(simIndex);
        // For each shared unit the three per-unit queues are written off together. Their leftovers
        // stay in the per-unit maps and are collected below for the cross-unit run.
        for (Map.Entry<String, IWriteOffQueue> entry : exportMap.entrySet()) {
            if (count >= LIMIT_COUNT) {
                break;
            }
            String sameUnit = entry.getKey();
            IWriteOffQueue exportQueue = entry.getValue();
            IWriteOffQueue rimQueue = rimMap.get(sameUnit);
            IWriteOffQueue simQueue = simMap.get(sameUnit);

            if (exportQueue == null || exportQueue.isEmpty()) {
                continue;
            }
            if (rimQueue == null || rimQueue.isEmpty()) {
                continue;
            }
            if (simQueue == null || simQueue.isEmpty()) {
                continue;
            }

            List<IWriteOffQueue> queueList = new ArrayList<>();
            queueList.add(exportQueue);
            queueList.add(rimQueue);
            queueList.add(simQueue);
            // sameUnit and mergeData are true, so leftovers and rejected entries are put back into
            // these per-unit queues and merged. Only the count is added up; result is replaced on
            // each pass.
            result = executeMulUnit(schemeContextConfig, queueList, isWhole, true, true);
            count += (int) result.getOrDefault(COUNT, 0);
        }
        long sameUnitEndTime = System.currentTimeMillis();
        logger.info("logflag:\u6bcf\u7ec4\u5355\u4f4d\u5148\u6838\u9500 end,cost:{}ms", sameUnitEndTime - sameUnitStartTime);

        long diffUnitStartTime = System.currentTimeMillis();
        logger.info("logflag:\u4e0d\u540c\u5355\u4f4d\u6838\u9500 start");
        // The cross-unit run happens only while the total is below LIMIT_COUNT.
        if (count < LIMIT_COUNT) {

            // Collects what is left in every per-unit queue into the queue at the same position,
            // joining the export groups moved there earlier.
            for (int i = 0; i < splitData.size(); i++) {
                Map<String, IWriteOffQueue> queueMap = splitData.get(i);
                for (IWriteOffQueue queue : queueMap.values()) {
                    if (!queue.isEmpty()) {
                        multiUnitQueues.get(i).addAll(queue.peekAll());
                    }
                }
            }
            // mergeData is false here, so entries that stay unmatched are not put back into these
            // queues.
            result = executeMulUnit(schemeContextConfig, multiUnitQueues, isWhole, false, false);
            count += (int) result.getOrDefault(COUNT, 0);
            result.put(COUNT, count);
        }
        long endTime = System.currentTimeMillis();
        logger.info("logflag:\u4e0d\u540c\u5355\u4f4d\u6838\u9500 end,cost:{}ms", endTime - diffUnitStartTime);
        logger.info("logflag:\u7ed3\u675f\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6267\u884c\u5355\u4f4d\u76f8\u540c\u4f18\u5148\u6838\u9500,cost:{}ms", endTime - startTime);
        return result;
    }

    /**
     * Writes off export, input invoice and sales invoice queues whose units may differ.
     *
     * @param schemeContextConfig
     * @param candidateQueues
     * @param isWhole
     * @param sameUnit
     * @param mergeData
     * @return
     */
    private Map<String, Object> executeMulUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole, boolean sameUnit,
                                               boolean mergeData) {
        // Processes one export entry at a time against one input invoice at a time, while all
        // sales invoices stay available. It returns a map with the number of records added to the
        // snapshot holder.
        long startTime = System.currentTimeMillis();
        logger.debug("logflag:\u5f00\u59cb\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6267\u884c\u5355\u4f4d\u4e0d\u7edf\u4e00\u7684\u60c5\u51b5");
        Map<String, Object> reulst = new HashMap<>(4);
        int count = 0;
        // If any side is empty, no record can be formed and a count of 0 is returned at once.
        if (isCompleted(candidateQueues)) {
            reulst.put(COUNT, count);
            return reulst;
        }

        IDataEntityProperty simUnitProp = null;
        IDataEntityProperty simIdProp = null;
        IDataEntityProperty rimUnitProp = null;
        IDataEntityProperty rimIdProp = null;

        // The unit and id property metadata are taken from the first entry of each invoice queue.
        // pickDiffUnitWriteOffObjects and pollQueue use them to read units and ids quickly.
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            String billType = getBillType(writeOffQueue);
            if (StringUtils.isNotEmpty(billType)) {
                if ("sim_vatinvoice".equals(billType)) {
                    simUnitProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
                    simIdProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
                } else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
                    rimUnitProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
                    rimIdProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
                }
            }
            if (writeOffQueue != null) {
                if (logger.isDebugEnabled()) {
                    List<Object> collect = writeOffQueue.peekAll().stream().map(item -> item.getPkValue())
                            .collect(Collectors.toList());
                    logger.debug("logflag:\u5f00\u59cb\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6267\u884c\u5355\u4f4d\u4e0d\u7edf\u4e00\u7684\u60c5\u51b5,\u6838\u9500\u961f\u5217\u6570\u636e:" + JSONObject.toJSONString(collect));
                }
                logger.info("logflag:\u5f00\u59cb\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6267\u884c\u5355\u4f4d\u4e0d\u7edf\u4e00\u7684\u60c5\u51b5,{}\u961f\u5217\u7684\u6570\u636e\u957f\u5ea6\u4e3a{}", billType + " ", writeOffQueue.size());
            }
        }
        // Fails only when neither invoice kind supplied any property.
        if (simIdProp == null && simUnitProp == null && rimIdProp == null && rimUnitProp == null) {
            throw new KDBizException(
                    ResManager.loadKDString("\u6838\u9500\u5931\u8d25\uff0c\u4e0d\u5b58\u5728\u53d1\u7968\u7684id\u548c\u5355\u4f4d\u5217\u3002", "CktsThreeBillWriteOffStrategy_5", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        WriteOffTypeConfig typeConfig = getTypeConfig();
        WriteOffTypeContext snapShootHolder = getSnapShootHolder();
        // The queues are taken by position, so the caller must pass them in the order export,
        // input invoice, sales invoice.
        IWriteOffQueue exportQueue = candidateQueues.get(0);
        IWriteOffQueue rimQueue = candidateQueues.get(1);
        IWriteOffQueue simQueue = candidateQueues.get(2);

        // working queues: one export entry, one input invoice entry, all sales invoices
        List<IWriteOffQueue> queueList = new ArrayList<>();
        // Working queue 0 holds the current export entry and queue 1 the current input invoice;
        // queue 2 is the caller's sales queue itself.
        queueList.add(new WriteOffObjectQueue());
        queueList.add(new WriteOffObjectQueue());
        queueList.add(simQueue);

        // exportNoMatchQueue gets export leftovers once input invoices run out; rimNoMatchQueue
        // gets input invoices that were out of range, rejected or not finished for the current
        // export entry; simPool keeps sales invoices from rejected records.
        WriteOffObjectQueue exportNoMatchQueue = new WriteOffObjectQueue();
        WriteOffObjectQueue rimNoMatchQueue = new WriteOffObjectQueue();
        IWriteOffQueue simPool = new WriteOffObjectQueue();

        int i = 0;
        // Outer loop: one export entry per pass. It ends when the export queue is empty or the
        // record limit is reached.
        while (!exportQueue.isEmpty() && count < LIMIT_COUNT) {
            // Entries without a positive mylaj and a positive number are discarded. A null result
            // means the queue was drained, so the loop condition then ends the outer loop.
            WriteOffObjectBase export = pollExportEntry(exportQueue);
            if (export == null) {
                continue;
            }
            queueList.get(0).add(export);
            // Inner loop: pairs the current export entry with input invoices until the entry is
            // used up or no input invoice is left.
            while (!queueList.get(0).isEmpty() && !rimQueue.isEmpty() && count < LIMIT_COUNT) {
                WriteOffObjectBase pollRimEntry = pollRimEntry(rimQueue, queueList, rimNoMatchQueue);
                // A null result arises under exchange cost control when no remaining input invoice
                // is in range. The queue is then empty and the loop condition ends the loop.
                if (pollRimEntry == null) {
                    continue;
                }
                queueList.get(1).add(pollRimEntry);
                // sales invoices rejected for the previous input invoice get another chance
                queueList.get(2).addAll(simPool.peekAll());
                // The pool is emptied once its entries have moved into the working sales queue, so
                // a rejected sales invoice is not held twice.
                simPool.peekAll().clear();
                // Innermost loop: keeps picking from the same export entry and input invoice until
                // one working queue is empty.
                while (!isCompleted(queueList) && count < LIMIT_COUNT) {
                    i++;
                    List<IWriteOffQueue> writeOffQueues = pickDiffUnitWriteOffObjects(schemeContextConfig, queueList, isWhole, exportNoMatchQueue, rimNoMatchQueue,
                            rimUnitProp, rimIdProp, simUnitProp, simIdProp);
                    // Any empty picked queue means no full three-way match was found, so this pair
                    // is abandoned.
                    Optional<IWriteOffQueue> first = writeOffQueues.stream().filter(IWriteOffQueue::isEmpty).findFirst();
                    if (first.isPresent()) {
                        break;
                    }

                    isMatch = true;
                    // Copies of the picked entries are kept so they can be put back into the
                    // working queues if the plugin check rejects the record.
                    List<IWriteOffQueue> copyQueues = copyQueues(writeOffQueues);
                    String wbDetail = null;
                    WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueues, wbDetail, schemeContextConfig);
                    // Plugin checks run on the built record without throwing. Only an accepted
                    // record is typed by write-off mode, stored and counted.
                    boolean checkWithoutException = WfPluginExtFactory.checkWithoutException(getExecuteContext().getPluginFactory(), recordBill.getRecordBill(), typeConfig);

                    if (checkWithoutException) {
                        recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                        snapShootHolder.addRecordBill(recordBill);
                        count++;
                    } else {
                        logger.debug("logflag:WfPluginExtFactory.check,false");
                        // The primary key of the rejected input invoice is remembered so all its
                        // pieces can be pulled out after merging.
                        Object rimPkValue = copyQueues.get(1).peek().getPkValue();

                        // put the rejected pair back and set the input invoice aside
                        queueList.get(0).addAll(copyQueues.get(0).peekAll());
                        queueList.get(1).addAll(copyQueues.get(1).peekAll());
                        simPool.addAll(copyQueues.get(2).peekAll());

                        // Combines the split pieces of each entry into one entry with the summed
                        // number, so the rejected input invoice is whole again before it is set
                        // aside.
                        mergeData(queueList.get(1));

                        Predicate<WriteOffObjectBase> condition = item -> rimPkValue.equals(item.getPkValue());

                        // Removes that input invoice from the working queue and sets it aside, so
                        // the next pick for this export entry moves on to another input invoice.
                        IWriteOffQueue polls = pollCondition(queueList.get(1), condition);

                        rimNoMatchQueue.addAll(polls.peekAll());
                    }
                }
                // What remains of the current input invoice is set aside once this export entry is
                // used up or no longer matches.
                rimNoMatchQueue.addAll(queueList.get(1).peekAll());
                queueList.get(1).peekAll().clear();
            }
            // Input invoices set aside during this export entry return to the main queue, so the
            // next export entry can try them again.
            rimQueue.addAll(rimNoMatchQueue.peekAll());
            rimNoMatchQueue.peekAll().clear();

            // The unmatched rest of the export entry is parked and not retried within this call.
            exportNoMatchQueue.addAll(queueList.get(0).peekAll());
            queueList.get(0).peekAll().clear();
        }
        // Only when mergeData is set do parked and leftover entries return to the caller's queues,
        // where mergeData combines the split pieces of each entry.
        if (mergeData) {
            exportQueue.addAll(queueList.get(0).peekAll());
            rimQueue.addAll(queueList.get(1).peekAll());

            exportQueue.addAll(exportNoMatchQueue.peekAll());
            rimQueue.addAll(rimNoMatchQueue.peekAll());
            simQueue.addAll(simPool.peekAll());
            candidateQueues.forEach(queue -> mergeData(queue));
        }
        reulst.put(COUNT, count);
        long endTime = System.currentTimeMillis();
        logger.info("logflag:\u7ed3\u675f\u51fa\u53e3\u4e09\u5355\u6838\u9500,\u6267\u884c\u5355\u4f4d\u4e0d\u7edf\u4e00\u7684\u60c5\u51b5,cost:{}ms,\u5faa\u73af\uff1a{}\u6b21", endTime - startTime, i);
        return reulst;
    }

    /**
     * Polls the next input invoice entry; with exchange cost control only one within range.
     *
     * @param rimQueue        input invoice queue
     * @param queueList       working queues
     * @param rimNoMatchQueue collects out-of-range input invoices
     */
    private WriteOffObjectBase pollRimEntry(IWriteOffQueue rimQueue, List<IWriteOffQueue> queueList, WriteOffObjectQueue rimNoMatchQueue) {

        // With exchange cost control, each polled input invoice that fails the range check against
        // the current export entry goes to rimNoMatchQueue. null is returned when none qualifies.
        // Without control the next entry is returned unchecked.
        if (this.isHhcbkz()) {
            while (!rimQueue.isEmpty()) {
                WriteOffObjectBase input = rimQueue.poll();
                if (isInHhcbRange(queueList.get(0).peek(), input)) {
                    return input;
                }
                rimNoMatchQueue.add(input);
            }
            return null;
        }
        return rimQueue.poll();
    }

    /**
     * Removes and returns the entries of the queue that match the condition.
     *
     * @param iWriteOffQueue source queue
     * @param condition      filter condition
     */
    private IWriteOffQueue pollCondition(IWriteOffQueue iWriteOffQueue, Predicate<WriteOffObjectBase> condition) {
        // Drains the queue and keeps matching entries in a new queue. Non-matching entries are put
        // back in their original order.
        WriteOffObjectQueue queue = new WriteOffObjectQueue();
        List<WriteOffObjectBase> queueList = new ArrayList<>(32);
        while (!iWriteOffQueue.isEmpty()) {
            WriteOffObjectBase poll = iWriteOffQueue.poll();
            if (condition.test(poll)) {
                queue.add(poll);
                continue;
            }
            queueList.add(poll);
        }
        iWriteOffQueue.addAll(queueList);
        return queue;
    }

    /**
     * Merges entries of the same bill and primary key, summing their write-off numbers.
     *
     * @param candidateQueue queue to merge
     */
    private void mergeData(IWriteOffQueue candidateQueue) {
        // Entries are grouped by the key "wfBillPk_pkValue". The first entry of each group keeps
        // the summed write-off number; for example pieces of 3 and 7 become one entry of 10. Null
        // entries are dropped, and the new order follows the grouping map.
        List<WriteOffObjectBase> queueList = new ArrayList<>(32);
        Map<String, List<WriteOffObjectBase>> map = candidateQueue.peekAll().stream().filter(item -> item != null)
                .collect(Collectors.groupingBy(item -> String.format("%s_%s", item.getWfBillPk(), item.getPkValue())));
        for (Map.Entry<String, List<WriteOffObjectBase>> entry : map.entrySet()) {
            List<WriteOffObjectBase> values = entry.getValue();
            WriteOffObjectBase writeOffObjectBase = values.get(0);
            BigDecimal reduce = values.stream().map(item -> item.getWriteOffNumber()).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            writeOffObjectBase.setWriteOffNumber(reduce);
            queueList.add(writeOffObjectBase);
        }
        candidateQueue.peekAll().clear();
        candidateQueue.addAll(queueList);
    }

    /**
     * Copies the queues so their entries can be restored later.
     *
     * @param writeOffQueues queues to copy
     */
    private List<IWriteOffQueue> copyQueues(List<IWriteOffQueue> writeOffQueues) {
        // Each copy is a new queue filled from peekAll of the original, so later changes to the
        // working queues do not change the copy's membership.
        List<IWriteOffQueue> copyQueues = new ArrayList<>(4);
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            WriteOffObjectQueue copyQueue = new WriteOffObjectQueue();
            copyQueue.addAll(writeOffQueue.peekAll());
            copyQueues.add(copyQueue);
        }
        return copyQueues;
    }

    /**
     * Returns true if any group has only empty queues.
     *
     * @param splitData
     * @return
     */
    private boolean isCompletedData(List<Map<String, IWriteOffQueue>> splitData) {
        for (Map<String, IWriteOffQueue> splitDatum : splitData) {
            // A map with no entries, or with only empty queues, counts as completed, and the
            // method then returns true at once.
            boolean isCompleted = true;
            for (Map.Entry<String, IWriteOffQueue> entry : splitDatum.entrySet()) {
                IWriteOffQueue candidateQueue = entry.getValue();
                if (candidateQueue.isEmpty()) {
                    continue;
                }
                isCompleted = false;
            }
            if (isCompleted) {
                if (logger.isDebugEnabled()) {
                    logger.debug("logflag:\u4e0d\u5b58\u5728\u53ef\u914d\u5bf9\u7684\u6838\u9500\u5bf9\u8c61");
                }
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:\u5b58\u5728\u53ef\u914d\u5bf9\u7684\u6838\u9500\u5bf9\u8c61");
        }
        return false;
    }

    /**
     * Splits the candidate queues by bill type and unit name.
     *
     * @param candidateQueues candidate queues
     */
    private List<Map<String, IWriteOffQueue>> splitDataByUnit(List<IWriteOffQueue> candidateQueues, HashMap<Long, String> exportUnitIdMap) {
        // Drains each candidate queue by polling and groups entries by unit name in a
        // LinkedHashMap, keeping the order in which units first appear. For example input invoices
        // in kg and t give {kg, t}. Entries of other bill types or with no unit are dropped.
        long startTime = System.currentTimeMillis();
        logger.info("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d splitDataByUnit start");
        List<Map<String, IWriteOffQueue>> splitData = new ArrayList<>(4);
        // key: queue position
        Map<Integer, Map<String, IWriteOffQueue>> seqMap = new HashMap<>(4);
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            LinkedHashMap<String, IWriteOffQueue> map = new LinkedHashMap<>();
            int index = 0;
            while (!candidateQueue.isEmpty()) {
                WriteOffObjectBase poll = candidateQueue.poll();
                String billType = getBillType(poll);
                String unitName = null;
                if ("tdm_export_declaration".equals(billType)) {
                    index = exportIndex;
                    unitName = (String) poll.getValue(entrySourceUnitCol + ".name");
                    Long id = (Long) poll.getValue(entrySourceUnitCol);
                    exportUnitIdMap.putIfAbsent(id, unitName);
                } else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
                    index = rimIndex;
                    unitName = (String) poll.getValue("unit");
                } else if ("sim_vatinvoice".equals(billType)) {
                    index = simIndex;
                    unitName = (String) poll.getValue("unit");
                }
                if (unitName != null) {
                    IWriteOffQueue orDefault = map.getOrDefault(unitName, new WriteOffObjectQueue());
                    orDefault.add(poll);
                    map.put(unitName, orDefault);
                }
            }
            // The position comes from the bill type of the last entry polled. A second queue of
            // the same type replaces the first queue's map.
            seqMap.put(index, map);
        }
        // Always returns three maps in the order export, input invoice, sales invoice, using an
        // empty map for any position with no data.
        for (int i = 0; i < 3; i++) {
            Map<String, IWriteOffQueue> element = seqMap.getOrDefault(i, new HashMap<String, IWriteOffQueue>());
            splitData.add(element);
        }
        logger.info("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d splitDataByUnit end,cost:{}ms",
                System.currentTimeMillis() - startTime);
        return splitData;
    }

    /**
     * Returns true if any candidate queue is empty.
     *
     * @param candidateQueues candidate queues
     * @return
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // Returns true if any single queue is empty, not only when all are, because a write-off
        // needs every side.
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            if (candidateQueue.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("logflag:\u4e0d\u5b58\u5728\u53ef\u914d\u5bf9\u7684\u6838\u9500\u5bf9\u8c61");
                }
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:\u5b58\u5728\u53ef\u914d\u5bf9\u7684\u6838\u9500\u5bf9\u8c61");
        }
        return false;
    }

    /**
     * Returns null; the shown flow calls pickDiffUnitWriteOffObjects instead.
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        return null;
    }

    /**
     * Takes entries from the queue up to the needed write-off number, splitting the last one if necessary.
     *
     * @param candidateQueue     source queue
     * @param isWhole            whole write-off
     * @param needWriteOffNumber number to write off
     * @param rateMap            unit rate per bill type and id
     * @param rimIdProp          input invoice id property
     * @param simIdProp          sales invoice id property
     * @return selected entries
     */
    private IWriteOffQueue pollQueue(IWriteOffQueue candidateQueue, boolean isWhole, BigDecimal needWriteOffNumber, Map<String, BigDecimal> rateMap,
                                     IDataEntityProperty rimIdProp, IDataEntityProperty simIdProp) {
        // Export entries are cut by the queue's own pollQueue. Invoice entries are taken in order,
        // each converted into the export unit with its rate from rateMap, until the converted
        // total reaches the needed number.
        String billType = getBillType(candidateQueue);
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
        if (StringUtils.isNotEmpty(billType)) {
            if ("tdm_export_declaration".equals(billType)) {
                writeOffQueue = candidateQueue.pollQueue(isWhole, needWriteOffNumber);
            } else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) || "sim_vatinvoice".equals(billType)) {
                BigDecimal queueWfNumber = BigDecimal.ZERO;
                IDataEntityProperty idProp = "rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) ? rimIdProp : simIdProp;
                // Runs while the total is short and entries remain. A missing rateMap entry for an
                // id would give a null rate.
                for (; queueWfNumber.compareTo(needWriteOffNumber) < 0 && !candidateQueue.isEmpty(); ) {
                    WriteOffObjectBase poll = candidateQueue.poll();
                    Long id = (Long) idProp.getValueFast(poll.getWriteOffObject());
                    BigDecimal unitRate = rateMap.get(billType + id);
                    BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(poll);
                    // number converted to the export unit
                    BigDecimal canWONumber = originalNumber.multiply(unitRate);
                    BigDecimal temp = queueWfNumber.add(canWONumber);

                    // exceeds the need: split the entry and return the rest to the queue
                    if (temp.compareTo(needWriteOffNumber) > 0) {

                        // Example: need 50, first invoice 20 at rate 2 adds 40, next invoice 10 at
                        // rate 2 would reach 60. lastNeed is 10, so 10/2 = 5 is planned and 5 goes
                        // back to the queue.
                        BigDecimal lastNeed = needWriteOffNumber.subtract(queueWfNumber);

                        // The planned invoice number is converted back from the export unit at 10
                        // decimal places.
                        BigDecimal planWriteOffNumber = lastNeed.divide(unitRate, 10, BigDecimal.ROUND_HALF_UP);

                        BigDecimal returnWriteOffNumber = originalNumber.subtract(planWriteOffNumber);
                        // The clone carries the planned part into the result, while the original
                        // keeps the remainder and goes back to the queue for a later pick.
                        WriteOffObjectBase planWriteOffObject = poll.clone();
                        WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
                        writeOffQueue.add(planWriteOffObject);
                        WriteOffObjectManager.setLogicWriteOffNumberNotAss(poll, returnWriteOffNumber, planWriteOffObject.getWriteOffValues());
                        candidateQueue.add(poll);
                        return writeOffQueue;
                    } else {
                        // An entry that fits entirely is flagged complete and taken whole.
                        poll.setWfComplete(true);
                        writeOffQueue.add(poll);
                    }
                    queueWfNumber = temp;
                }
                return writeOffQueue;
            }
        }
        // An empty queue or an unknown bill type yields an empty queue, which the caller treats as
        // no match.
        return writeOffQueue;
    }


    /**
     * Picks one export entry and the invoices convertible to its unit, then cuts all to the smallest number.
     *
     * @param candidateQueues candidate queues
     */
    public List<IWriteOffQueue> pickDiffUnitWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole,
                                                            WriteOffObjectQueue exportNoMatchQueue, WriteOffObjectQueue rimNoMatchQueue, IDataEntityProperty rimUnitProp, IDataEntityProperty rimIdProp,
                                                            IDataEntityProperty simUnitProp, IDataEntityProperty simIdProp) {
        // Picks one export entry, then gathers input and sales invoices whose units convert to its
        // unit. All three are cut to the smallest converted number, and the leftovers go back to
        // their original queues.
        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d pickWriteOffObjects start");
        }

        List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);

        // Integer.MAX_VALUE serves as the starting value for the minimum search. The export number
        // keeps it if no export entry was picked.
        BigDecimal needWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        BigDecimal exportWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        BigDecimal rimWriteOffNumber = BigDecimal.ZERO;
        BigDecimal simWrirteOffNumber = BigDecimal.ZERO;

        // key: bill type + id
        Map<String, BigDecimal> rateMap = new HashMap<>();
        Long targetUnitId = null;
        String targetUnitName = null;
        // Maps bill type to queue so reInQueue can return leftovers to the right source queue.
        Map<String, IWriteOffQueue> queuesMap = new HashMap<>();
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            String billType = getBillType(writeOffQueue);
            if (StringUtils.isNotEmpty(billType)) {
                queuesMap.put(billType, writeOffQueue);
            }
        }

        // The target unit is set while the export queue is processed, so the export queue must
        // come before the invoice queues in the list.
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            String billType = getBillType(candidateQueue);
            IWriteOffQueue curCanWfQueue = new WriteOffObjectQueue();
            if (StringUtils.isNotEmpty(billType) && "tdm_export_declaration".equals(billType)) {
                // Only one export entry is picked per call; entries without a positive mylaj and a
                // positive number are discarded.
                WriteOffObjectBase poll = pollExportEntry(candidateQueue);
                if (poll != null) {
                    curCanWfQueue.add(poll);
                    targetUnitId = (Long) poll.getValue(entrySourceUnitCol);
                    targetUnitName = (String) poll.getValue(entrySourceUnitCol + ".name");
                    exportWriteOffNumber = poll.getWriteOffNumber();
                }
            }
            else if (StringUtils.isNotEmpty(billType)
                    && ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) || "sim_vatinvoice".equals(billType))) {
                long traverseStartTime = System.currentTimeMillis();
                if (logger.isDebugEnabled()) {
                    logger.debug("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d pickWriteOffObjects traverse {} queue start", billType);
                }

                IDataEntityProperty unitProp = "rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) ? rimUnitProp : simUnitProp;
                IDataEntityProperty idProp = "rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType) ? rimIdProp : simIdProp;
                BigDecimal queueWfSum = BigDecimal.ZERO;
                // Without an export entry no invoices are gathered, their sums stay zero, and the
                // cut below yields empty queues.
                if (targetUnitId != null) {
                    IWriteOffQueue curNoCanWfQueue = new WriteOffObjectQueue();
                    // Invoices are gathered until their converted sum reaches the export number.
                    // For example export 100 with invoices of 40 and 70 after conversion stops at
                    // 110.
                    while (candidateQueue.size() > 0 && queueWfSum.compareTo(exportWriteOffNumber) < 0) {
                        WriteOffObjectBase writeOffObjectBase = candidateQueue.peek();
                        String invoiceUnit = (String) unitProp.getValueFast(writeOffObjectBase.getWriteOffObject());

                        BigDecimal unitRate = getUnitRate(targetUnitName, targetUnitId, invoiceUnit);

                        if (unitRate != null) {
                            writeOffObjectBase = candidateQueue.poll();
                            BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObjectBase);
                            BigDecimal canWONumber = originalNumber.multiply(unitRate);
                            Long id = (Long) idProp.getValueFast(writeOffObjectBase.getWriteOffObject());
                            // The rate is stored by bill type plus id so pollQueue can convert the
                            // same entry without another lookup.
                            rateMap.put(billType + id, unitRate);
                            curCanWfQueue.add(writeOffObjectBase);
                            queueWfSum = queueWfSum.add(canWONumber);
                            continue;
                        }
                        // An invoice with no unit is removed from the queue and never put back.
                        if (StringUtils.isEmpty(invoiceUnit)) {
                            // entries without unit are dropped
                            candidateQueue.poll();
                            continue;
                        }
                        // Invoices whose units cannot be converted are held aside and appended to
                        // the end of the queue after the scan.
                        curNoCanWfQueue.add(candidateQueue.poll());
                    }
                    // put back entries that cannot be converted
                    candidateQueue.addAll(curNoCanWfQueue.peekAll());

                    if (logger.isDebugEnabled()) {
                        logger.debug("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d pickWriteOffObjects traverse {} queue end,cost:{}ms", billType, System.currentTimeMillis() - traverseStartTime);

                    }
                }

                if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
                    rimWriteOffNumber = queueWfSum;
                } else {
                    simWrirteOffNumber = queueWfSum;
                }
            }
            selectedQueues.add(curCanWfQueue);
        }

        // the smallest of the three numbers is written off
        for (BigDecimal decimal : Arrays.asList(exportWriteOffNumber, rimWriteOffNumber, simWrirteOffNumber)) {
            if (decimal.abs().compareTo(needWriteOffNumber.abs()) < 0) {
                needWriteOffNumber = decimal;
            }
        }
        List<IWriteOffQueue> finalQueues = new ArrayList<>(10);

        for (IWriteOffQueue candidateQueue : selectedQueues) {
            // With a positive number each selected queue is cut to it and the rest goes back.
            // Otherwise everything returns and an empty queue is added, which makes executeMulUnit
            // break.
            if (needWriteOffNumber.compareTo(BigDecimal.ZERO) > 0) {
                IWriteOffQueue writeOffQueue = pollQueue(candidateQueue, isWhole, needWriteOffNumber, rateMap, rimIdProp, simIdProp);
                finalQueues.add(writeOffQueue);
                reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, rimIdProp, exportNoMatchQueue, rimNoMatchQueue);
            } else {
                reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, rimIdProp, exportNoMatchQueue, rimNoMatchQueue);
                finalQueues.add(new WriteOffObjectQueue());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d pickWriteOffObjects end,cost:{}ms", System.currentTimeMillis() - startTime);
        }
        return finalQueues;
    }

    /**
     * Polls the next export entry with a positive price and write-off number.
     *
     * @param candidateQueue export queue
     * @return export entry or null
     */
    private WriteOffObjectBase pollExportEntry(IWriteOffQueue candidateQueue) {
        // Entries with mylaj or write-off number at or below zero are polled and discarded, not
        // returned to the queue.
        WriteOffObjectBase poll = candidateQueue.poll();
        while (poll != null) {
            BigDecimal mylaj = (BigDecimal) poll.getValue("mylaj");
            if (mylaj.compareTo(BigDecimal.ZERO) > 0 && poll.getWriteOffNumber().compareTo(BigDecimal.ZERO) > 0) {
                break;
            }
            poll = candidateQueue.poll();
        }
        if (poll == null) {
            this.isMylajZero = true;
        }
        return poll;
    }

    /**
     * Returns the rest of a picked queue to its original queue or to a no-match queue.
     *
     * @param queuesMap          original queues by bill type
     * @param rateMap            unit rate per bill type and id
     * @param restQueue          remaining entries
     * @param recordExport       return to the original queue
     * @param simIdProp          sales invoice id property
     * @param rimIdProp          input invoice id property
     * @param exportNoMatchQueue unmatched export entries
     * @param rimNoMatchQueue    unmatched input invoice entries
     */
    private void reInQueue(Map<String, IWriteOffQueue> queuesMap, Map<String, BigDecimal> rateMap, IWriteOffQueue restQueue, boolean recordExport, IDataEntityProperty simIdProp,
                           IDataEntityProperty rimIdProp, WriteOffObjectQueue exportNoMatchQueue, WriteOffObjectQueue rimNoMatchQueue) {
        // Returns the remaining entries to their source queue or to a no-match queue, depending on
        // bill type and recordExport. Sales invoices always go back to their source queue.
        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d pickWriteOffObjects reInQueue start");


        }
        String billType = getBillType(restQueue);
        // Nothing is returned unless both id properties are known, so with one invoice kind
        // missing its properties, leftovers are not put back.
        if (StringUtils.isNotEmpty(billType) && simIdProp != null && rimIdProp != null) {
            IWriteOffQueue originalQueue = queuesMap.get(billType);
            if ("sim_vatinvoice".equals(billType)) {
                originalQueue.addAll(restQueue.peekAll());
            } else if ("rim_inv_special".equals(billType) || "rim_inv_electric".equals(billType)) {
                if (recordExport) {
                    originalQueue.addAll(restQueue.peekAll());
                } else {
                    rimNoMatchQueue.addAll(restQueue.peekAll());
                }

            } else if ("tdm_export_declaration".equals(billType)) {
                if (recordExport) {
                    originalQueue.addAll(restQueue.peekAll());
                } else {
                    exportNoMatchQueue.addAll(restQueue.peekAll());
                }

            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("logflag:\u51fa\u53e3\u9000\u7a0e\u6838\u9500\uff08\u5916\u8d38\u4f01\u4e1a\uff09-\u4e09\u5355\u5339\u914d pickWriteOffObjects reInQueue end,cost:{}ms", System.currentTimeMillis() - startTime);

        }
    }

    /**
     * Returns the bill type of the queue's first entry.
     *
     * @param candidateQueue queue
     * @return bill type or null if the queue is empty
     */
    private String getBillType(IWriteOffQueue candidateQueue) {
        // Reads the type from the first entry only; an empty queue gives null, which callers test
        // with isNotEmpty.
        WriteOffObjectBase peekOne = candidateQueue.peek();
        if (peekOne != null) {
            WriteOffBillConfig writeOffBillConfig = getBillConfig(peekOne);
            return writeOffBillConfig.getBillType();
        }
        return null;
    }

    /**
     * Returns the bill type of the entry.
     *
     * @param peekOne write-off entry
     * @return bill type
     */
    private String getBillType(WriteOffObjectBase peekOne) {
        WriteOffBillConfig writeOffBillConfig = getBillConfig(peekOne);
        return writeOffBillConfig.getBillType();
    }

    /**
     * Determines whether the write-off is done as a whole.
     *
     * @param schemeContextConfig scheme context
     * @param writeOffQueues      write-off queues
     */
    private boolean isWhole(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> writeOffQueues) {
        // Mode "2" is whole when either the manual-whole setting or a queue's first entry asks for
        // it. Mode "3" is never whole. Any other mode needs both the scheme setting and a whole
        // queue entry.
        if ("2".equals(schemeContextConfig.getWfMode()) && (schemeContextConfig.isManualWhole()
                || queueIsWhole(writeOffQueues))) {
            return true;
        }
        if ("3".equals(schemeContextConfig.getWfMode())) {
            return false;
        }
        if (schemeContextConfig.isWhole() && queueIsWhole(writeOffQueues)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the first entry of any queue is marked whole.
     *
     * @param writeOffQueues write-off queues
     * @return true if whole
     */
    private boolean queueIsWhole(List<IWriteOffQueue> writeOffQueues) {
        // Only the first entry of each queue is checked; one whole entry is enough.
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            boolean flag = writeOffQueue.peek().getWhole();
            if (flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bill configuration is found by the primary key of the entry's write-off bill entity.
     */
    private WriteOffBillConfig getBillConfig(WriteOffObjectBase writeOffObject) {
        return getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
    }

    /**
     * Loads the field mapping of the first write-off bill entry and returns the source column
     * mapped to target "entry.unit". If no column maps to it, Optional.get throws.
     */
    private String getSourceUnitCol() {
        DynamicObjectCollection writeoffbillentrys = this.getTypeConfig().getObj().getDynamicObjectCollection("writeoffbillentry");
        Object mappingid = ((DynamicObject) writeoffbillentrys.get(0)).getDynamicObject("wfmapping").get("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mappingid, "sbs_billfieldmapping");
        DynamicObjectCollection colsmap = dynamicObject.getDynamicObjectCollection("colsmap");
        Optional<DynamicObject> targetbillcol = colsmap.stream().filter(col -> "entry.unit".equals(col.getString("targetobjcol"))).findFirst();
        return targetbillcol.get().getString("sourcebillcol");
    }

}
