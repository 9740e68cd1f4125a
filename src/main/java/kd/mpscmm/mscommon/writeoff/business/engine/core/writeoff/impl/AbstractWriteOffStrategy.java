/*
 * Runs a write-off strategy over groups of candidate queues. For each group it asks the subclass
 * to pick a round of queues until the subclass reports completion or picks nothing, then splits
 * the round into record groups. Each record group can gain queues from generated downstream bills
 * and becomes one write-off record. All records from all groups go to handleRecords once at the
 * end. Splitting uses either the main/assist template helpers or a record group configuration: the
 * configured group bill's queue is split by column values, and every other queue is cut to match
 * each piece, by quantity or by keys of primary key and write-off number.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.WriteOffBillGenerator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WfRecordGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 实现了生单和记录账簿的逻辑
 *
 */
public abstract class AbstractWriteOffStrategy extends AbstractTemplateWriteOffStrategy {

    /**
     * Records from every group and every round are collected in one list and handled only after
     * all groups are finished, so no record is handled before the whole batch is picked and
     * grouped.
     */
    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> allCandidateQueues) {
        logger.info("核销类别【" + getTypeConfig().getName() + "】开始执行" + this.getClass().getSimpleName() + "核销策略逻辑。");

        List<WriteOffRecordMapper> records = new ArrayList<>(16);
        for (WriteOffQueueGroup queueGroup : allCandidateQueues) {
            List<IWriteOffQueue> candidateQueues = queueGroup.getCandidateQueues();
            // Each pass is one write-off round. The loop ends when the subclass reports the
            // candidate queues completed or a pick returns no queues, so each pick must either
            // consume candidates or come back empty for the loop to stop.
            while (!isCompleted(candidateQueues)) {
                // The last-whole flag is cleared before every pick, so when wfRecordGroup reads
                // it, it reflects only this round's pick and not an earlier round.
                schemeContextConfig.setHasExcuteLastWhole(false);
                List<IWriteOffQueue> writeOffQueues = pickWriteOffObjects(schemeContextConfig, candidateQueues);
                if (CollectionUtils.isEmpty(writeOffQueues)) {
                    break;
                }
                // One round can yield several record groups, and each inner list becomes its own
                // record below.
                List<List<IWriteOffQueue>> writeOffQueueGroups = wfRecordGroup(schemeContextConfig, writeOffQueues);

                for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
                    // Stays null when the type generates no bills, so the record then carries no
                    // auto-bill detail.
                    String wbDetail = null;
                    // 需要生单时，生成下游单据并把其核销对象加入核销队列
                    if (this.getTypeConfig().isNeedGenerate()) {
                        // Yields one GeneratorBillWf per non-empty queue of this record group.
                        List<GeneratorBillWf> generateBills = this.generateBill(writeOffQueueList);
                        // 记录生单快照
                        this.getSnapShootHolder().addAutoBill(generateBills);

                        // 生单后处理器
                        getExecuteContext().getPluginFactory().createWriteOffPluginProxy(getTypeConfig())
                            .generateBillDeal(writeOffQueueList, generateBills);

                        // Objects of the generated bills come back grouped by bill type key, and
                        // each key becomes one new queue in this group's list. The record built
                        // below therefore covers both the picked objects and the generated bills'
                        // objects.
                        Map<String, List<WriteOffObjectBase>> writeOffObjectMap =
                            this.buildAutoBillWFObjects(this.getTypeConfig(), generateBills);
                        // 将返回的结果还原成写出对像队列，添加到核销队列中
                        writeOffObjectMap.values().forEach(writeOffObjects -> {
                            IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
                            writeOffQueue.addAll(writeOffObjects);
                            writeOffQueueList.add(writeOffQueue);
                        });
                        // Built from the same generated bills, and passed as text to
                        // writeOffRecord for this group.
                        wbDetail = this.buildWriteDetail(generateBills);
                    }

                    // 生成核销记录
                    WriteOffRecordMapper recordBill =
                        this.writeOffRecord(writeOffQueueList, wbDetail, schemeContextConfig);
                    // 记录账簿
                    records.add(recordBill);
                }

            }
        }
        // Runs once per batch with every collected record, even when no round produced one.
        handleRecords(schemeContextConfig, records);
        logger.info("核销类别【" + getTypeConfig().getName() + "】结束执行" + this.getClass().getSimpleName() + "核销策略逻辑。");
    }

    /**
     * 按核销记录模板对核销队列进行分组
     * 
     * @param schemeContextConfig
     * @param writeOffQueues
     * @return
     */
    protected List<List<IWriteOffQueue>> wfRecordGroup(SchemeContextConfig schemeContextConfig,
        List<IWriteOffQueue> writeOffQueues) {
        List<List<IWriteOffQueue>> writeOffQueueGroups;
        // The main/assist template ignores the record group configuration and splits through the
        // helper. A separate helper applies when the pick just made ran in last-whole mode.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == getTypeConfig().getWfRecordTemplateEnum()) {
            //主子模版走相应逻辑拆分
            if (schemeContextConfig.hasExcuteLastWhole()) {
                writeOffQueueGroups = WfRecordGroupHelper.buildLastWholeMainAsstQueues(writeOffQueues, getTypeConfig());
            } else {
                writeOffQueueGroups =
                    WfRecordGroupHelper.buildMainAsstQueues(writeOffQueues, schemeContextConfig, getTypeConfig());
            }
        } else {
            // 按核销记录分组配置拆分
            writeOffQueueGroups = groupByRecord(writeOffQueues, schemeContextConfig);
        }
        return writeOffQueueGroups;
    }

    public abstract boolean isCompleted(List<IWriteOffQueue> candidateQueue);

    public abstract List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
        List<IWriteOffQueue> candidateQueue);

    /**
     * 核销队列分组，按分组单据的指定字段拆分，其它队列与之对应
     * 
     * @param writeOffQueueList
     * @return
     */
    protected List<List<IWriteOffQueue>> groupByRecord(List<IWriteOffQueue> writeOffQueueList,
        SchemeContextConfig schemeContextConfig) {
        // 获取核销类别的记录分组配置
        RecordGroupConfig recordGroupConfig =
            getExecuteContext().getConfigManager().getRecordGroupConfigById(getTypeConfig().getId());
        // Without a record group configuration for this write-off type, the round stays one group,
        // unchanged.
        if (recordGroupConfig == null) {
            return Collections.singletonList(writeOffQueueList);
        }
        recordGroupConfig.bindRecordSrcFiedConfigs(getExecuteContext().getConfigManager(), getTypeConfig().getId());
        // 取出分组单据对应的核销队列
        IWriteOffQueue mainQueue = getWriteOffQueue(writeOffQueueList, recordGroupConfig);
        // When no non-empty queue belongs to the configured group bill, there is nothing to split
        // by, so the round stays one group.
        if (mainQueue == null) {
            return Collections.singletonList(writeOffQueueList);
        }

        // The main queue is put first because getWfQueueMapping treats index 0 as the main queue
        // and every later index as an assist queue. The other queues keep their relative order.
        List<IWriteOffQueue> mappingQueueList = new ArrayList<>(writeOffQueueList.size());
        mappingQueueList.add(mainQueue);
        for (IWriteOffQueue writeOffQueue : writeOffQueueList) {
            if (writeOffQueue != mainQueue) {
                mappingQueueList.add(writeOffQueue);
            }
        }
        // The key mapping is built now, while every queue still holds all its objects. The
        // whole-mode split below polls objects out of the assist queues and removes matched keys
        // from these lists.
        Map<String, List<String>> result = getWfQueueMapping(mappingQueueList);

        // 核销队列列表，每个队列代表一个分组后的结果,根据配置对核单单据中 的核销队列进行分组
        List<IWriteOffQueue> groupedWriteOffQueues = groupByBillColumn(mainQueue, recordGroupConfig, schemeContextConfig);
        // 只有一个分组时无需拆分
        if (groupedWriteOffQueues.size() == 1) {
            // Returning the original list leaves the assist queues untouched when all main objects
            // share one key.
            return Collections.singletonList(writeOffQueueList);
        }

        // 二维队列，一维代表一单，二维代表核销单据指定字段的核销对象组
        List<List<IWriteOffQueue>> writeOffQueueGroups = new ArrayList<>(writeOffQueueList.size());
        // Each piece of the main queue starts a new inner list, followed by one matching queue cut
        // from every other queue in the original order.
        for (IWriteOffQueue groupedQueue : groupedWriteOffQueues) {
            // 新的核销单队列
            List<IWriteOffQueue> newQueue = new ArrayList<>(16);
            // 相关的核销单据队列，已进行分组过的
            newQueue.add(groupedQueue);
            for (IWriteOffQueue writeOffQueue : writeOffQueueList) {
                // 核单单据的跳过往后添加
                if (writeOffQueue == mainQueue) {
                    continue;
                }
                // 对其它的核销队列进行分组，并要与核单单据的队列完全对应
                IWriteOffQueue writeOffQueueNew =
                    this.groupByRecordGroupQueus(writeOffQueue, groupedQueue, schemeContextConfig, result);
                newQueue.add(writeOffQueueNew);
            }
            // 添加到二维队列中
            writeOffQueueGroups.add(newQueue);
        }

        return writeOffQueueGroups;
    }

    /**
     * Splits the main queue's objects into sub-queues keyed by the concatenated values of all
     * configured group columns, kept in the order each key is first seen. For example, with the
     * columns write-off quantity and one source field, an object with quantity 5 and field value
     * 100 gets key 5100. Every object with that key joins the same sub-queue.
     */
    private List<IWriteOffQueue> groupByBillColumn(IWriteOffQueue writeOffQueue, RecordGroupConfig recordGroupConfig,
        SchemeContextConfig schemeContextConfig) {
        // 分组字段列表
        List<RecordGroupColumnConfig> recordGroupColumnConfigs = recordGroupConfig.getRecordGroupColumnConfigs();

        Map<String, IWriteOffQueue> groupMap = new LinkedHashMap<>(16);
        List<WriteOffObjectBase> objectList = writeOffQueue.peekAll();
        for (WriteOffObjectBase writeOffObject : objectList) {
            // 根据字段的值进行分组,写在单据上的
            StringBuilder key = new StringBuilder();
            for (RecordGroupColumnConfig columnConfig : recordGroupColumnConfigs) {

                // A column without a mapped source field stops the batch with a business exception
                // naming the record field and column.
                if (StringUtils.isEmpty(columnConfig.getSrcField())) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                        "配置字段:%1$s(%2$s)没有找到对应的源单字段，请先在通用映射中配置。",
                        "AbstractWriteOffStrategy_0", "mpscmm-mscommon-writeoff", new Object[0]),
                        columnConfig.getRecordFieldName(), columnConfig.getName()));
                }
                Object value;
                // 核销数量、单据类型取核销对象上的值，其它取源单字段
                if ("wf$$qty".equals(columnConfig.getSrcField())) {
                    value = writeOffObject.getWriteOffNumber();
                } else if ("wf$$billType".equals(columnConfig.getSrcField())) {
                    Object writeOffBillPk = writeOffObject.getWfBillEntity().getPkValue();
                    WriteOffBillConfig writeOffBillConfig = this.getTypeConfig().getBillConfigsById((Long)writeOffBillPk);
                    value = writeOffBillConfig.getBillType();
                } else {
                    value = writeOffObject.getValue(columnConfig.getSrcField());
                }
                // Values are appended with no separator between them, and a null value appends the
                // text null.
                key.append(value);

            }
            if (!groupMap.containsKey(key.toString())) {
                groupMap.put(key.toString(), new WriteOffObjectQueue(new ArrayList(1), schemeContextConfig, null));
            }
            groupMap.get(key.toString()).add(writeOffObject);
        }
        // Copying the map's values in insertion order makes the first key met give the first
        // group.
        List<IWriteOffQueue> writeOffQueues = new ArrayList<>(12);
        Set<Map.Entry<String, IWriteOffQueue>> set = groupMap.entrySet();
        Iterator<Map.Entry<String, IWriteOffQueue>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IWriteOffQueue> entry = iterator.next();
            writeOffQueues.add(entry.getValue());
        }
        return writeOffQueues;
    }

    /**
     * 对核销队列核实并按核单的核销队列进行分组
     * 
     * @param srcWriteOffQueue
     *            待拆分的核销队列
     * @param writeOffQueue
     *            核销单的核销队列
     */
    protected IWriteOffQueue
        groupByRecordGroupQueus(IWriteOffQueue srcWriteOffQueue, IWriteOffQueue writeOffQueue,
            SchemeContextConfig schemeContextConfig, Map<String, List<String>> map) {
        // In whole and last-whole modes, assist objects are chosen by key. For each main object in
        // the piece, the assist keys listed under its pk_number key are pulled from the source
        // queue. For example, a main key 1001_5 mapped to two assist keys moves those two objects,
        // when present, into the result.
        if (schemeContextConfig.isWhole() || schemeContextConfig.isLastWhole()) {
            IWriteOffQueue resultQueue = new WriteOffObjectQueue(new ArrayList(1), schemeContextConfig, null);
            for (WriteOffObjectBase mainObject : writeOffQueue.peekAll()) {
                String key = mainObject.getPkValue().toString() + '_'
                    + mainObject.getWriteOffNumber().toString();
                resultQueue.addAll(pickWfObject(srcWriteOffQueue, map, key, schemeContextConfig).peekAll());
            }
            return resultQueue;
        }

        // Outside the whole modes, the split is by quantity.
        return groupByRecordGroupQueus(srcWriteOffQueue, writeOffQueue);
    }

    protected IWriteOffQueue groupByRecordGroupQueus(IWriteOffQueue srcWriteOffQueue, IWriteOffQueue writeOffQueue) {
        // 根据数量过滤，从核销队列中过滤出来匹配主队列数量的核销对象
        BigDecimal writeOffNumber = writeOffQueue.getSumWriteOffNumber();
        IWriteOffQueue writeOffQueueNew = srcWriteOffQueue.pollQueue(false, writeOffNumber);
        return writeOffQueueNew;

    }

    /**
     * Makes one pass through the queue. Each polled object moves to the result if its pk_number
     * key is still listed for this main key; otherwise it is put back at the tail. Unmatched
     * objects therefore end in their original order.
     */
    private IWriteOffQueue pickWfObject(IWriteOffQueue writeOffQueue, Map<String, List<String>> map, String key,
        SchemeContextConfig schemeContextConfig) {
        IWriteOffQueue resultWriteOffQueue = new WriteOffObjectQueue(new ArrayList(1), schemeContextConfig, null);
        // The size is fixed before the loop because objects put back grow the queue again, and
        // reading size live would never finish.
        int size = writeOffQueue.size();
        List<String> valueList = map.get(key);
        while (size > 0) {
            WriteOffObjectBase writeOffObjectBase = writeOffQueue.poll();
            String assistValue =
                writeOffObjectBase.getPkValue().toString() + "_" + writeOffObjectBase.getWriteOffNumber().toString();
            if (valueList.contains(assistValue)) {
                resultWriteOffQueue.add(writeOffObjectBase);
                // Removing one occurrence per match means an assist key listed once is taken by
                // one main object only. A later call for the same main key then finds fewer
                // entries.
                valueList.remove(assistValue);
            } else {
                writeOffQueue.add(writeOffObjectBase);
            }
            size--;
        }
        return resultWriteOffQueue;
    }

    /**
     * Returns the first non-empty queue whose bill alias, judged by the first object's write-off
     * bill entity, equals the configured group bill type. Returns null when none matches.
     */
    private IWriteOffQueue getWriteOffQueue(List<IWriteOffQueue> writeOffQueueList,
        RecordGroupConfig recordGroupConfig) {
        // 单据组配置的单据,核单单据
        String groupBillType = recordGroupConfig.getGroupBillType();
        for (IWriteOffQueue writeOffQueue : writeOffQueueList) {
            // Empty queues are skipped because peek needs an object to identify the bill.
            if (writeOffQueue.isEmpty()) {
                continue;
            }
            DynamicObject wfBillEntity = writeOffQueue.peek().getWfBillEntity();
            String billAlias = this.getTypeConfig().getBillConfigsById((Long)wfBillEntity.getPkValue()).getBillAlias();
            if (groupBillType.equals(billAlias)) {
                return writeOffQueue;
            }
        }
        return null;
    }

    /**
     * For each non-empty queue, builds one bill per BOTP config of that queue's bill, identified
     * by its first object, from all the queue's objects. Null results are dropped. Empty queues
     * add no entry, so the result can be shorter than the input list.
     */
    @Deprecated
    private List<GeneratorBillWf> generateBill(List<IWriteOffQueue> writeOffQueues) {
        List<GeneratorBillWf> bills = new ArrayList<>(12);
        // 生单
        WriteOffBillGenerator generator = new WriteOffBillGenerator();
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            if (writeOffQueue.isEmpty()) {
                continue;
            }
            List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
            Long wfBillEntityId = (Long)writeOffObjects.get(0).getWfBillEntity().getPkValue();
            WriteOffBillConfig writeOffBillConfig = this.getTypeConfig().getBillConfigsById(wfBillEntityId);
            List<BillBotpConfig> billBotpConfigs = writeOffBillConfig.getBillBotpConfigs();
            GeneratorBillWf generateBills = new GeneratorBillWf();
            for (BillBotpConfig botp : billBotpConfigs) {
                AutoGeneratorParam param = new AutoGeneratorParam();
                param.setBotp(botp);
                param.setTypeConfig(this.getTypeConfig());
                param.setWriteOffObjects(writeOffObjects);
                AutoBill autoBill = generator.generate(param);
                if (autoBill != null) {
                    generateBills.add(autoBill);
                }
            }
            bills.add(generateBills);
        }
        // 生单检查
        generator.check();
        return bills;
    }

    /**
     * 将自动生成的单据转换成核销对象，按单据标识分组
     * 
     * @param typeConfig
     * @param generateBills
     * @return
     */
    protected final Map<String, List<WriteOffObjectBase>>
        buildAutoBillWFObjects(WriteOffTypeConfig typeConfig, List<GeneratorBillWf> generateBills) {
        // Only auto bills flagged as needing generation are converted. Each is matched to the
        // type's bill config whose alias equals its bill type key. Its objects are merged under
        // that key, so several generator results for one bill type end in a single list and later
        // a single queue.
        Map<String, List<WriteOffObjectBase>> writeOffObjectMap = new HashMap<>(16);
        List<WriteOffBillConfig> billConfigs = typeConfig.getBillConfigs();
        for (GeneratorBillWf wf : generateBills) {
            List<AutoBill> autoBillList = wf.getAutoBillList();
            for (AutoBill autoBill : autoBillList) {
                if (!autoBill.getNeedGenerate()) {
                    continue;
                }
                List<DynamicObject> autoBill1List = autoBill.getAutoBill();
                WriteOffBillConfig writeOffBillConfig =
                    billConfigs.stream().filter(n -> n.getBillAlias().equals(autoBill.getBillTypeKey())).findFirst()
                        .orElse(null);
                // 设置主字段所在的分录
                String mainFieldEntry = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
                autoBill.setEntryKey(mainFieldEntry);
                List<WriteOffObjectBase> writeOffObjects = getAutoObjects(typeConfig, autoBill1List, writeOffBillConfig);
                List<WriteOffObjectBase> objectList = writeOffObjectMap.get(autoBill.getBillTypeKey());
                if (objectList != null) {
                    List<WriteOffObjectBase> writeOffObjectBases = writeOffObjectMap.get(autoBill.getBillTypeKey());
                    writeOffObjectBases.addAll(writeOffObjects);
                } else {
                    writeOffObjectMap.put(autoBill.getBillTypeKey(), writeOffObjects);
                }
            }
        }
        return writeOffObjectMap;
    }

    private String buildWriteDetail(List<GeneratorBillWf> generateBills) {
        // Lists every generated document with its id, entity name and bill number, plus the delete
        // flag, filter string and BOTP rule from its auto bill. The detail is then serialised with
        // fastjson. Unlike buildAutoBillWFObjects, it does not check needGenerate; only auto bills
        // whose document list is null are skipped.
        BackWriteOffDetail detail = new BackWriteOffDetail();
        for (GeneratorBillWf generateBill : generateBills) {
            List<AutoBill> autoBillList = generateBill.getAutoBillList();
            for (AutoBill autoBill : autoBillList) {
                List<DynamicObject> objects = autoBill.getAutoBill();
                if (objects == null) {
                    continue;
                }
                Boolean delete = autoBill.getDelete();
                String filterString = autoBill.getFilterString();
                String botpRule = autoBill.getBotpRule();
                for (DynamicObject object : objects) {
                    BackWriteOffDetail.AutoGeneration autoGeneration = new BackWriteOffDetail.AutoGeneration();
                    String name = object.getDataEntityType().getName();
                    autoGeneration.setBillId((Long)object.getPkValue());
                    autoGeneration.setBillType(name);
                    String billNo = ((BillEntityType)object.getDataEntityType()).getBillNo();
                    // 通过单据类型上的单据编号字段获取单据编号
                    autoGeneration.setBillNo(object.getString(billNo));
                    autoGeneration.setDelete(delete);
                    autoGeneration.setFilterString(filterString);
                    autoGeneration.setBotpRule(botpRule);
                    detail.addAutoBill(autoGeneration);
                }
            }
        }
        return JSONObject.toJSONString(detail);
    }

    private List<WriteOffObjectBase> getAutoObjects(WriteOffTypeConfig typeConfig, List<DynamicObject> autoBill1List,
        WriteOffBillConfig writeOffBillConfig) {
        // Builds write-off objects for each generated document. When the snapshot marks auto bills
        // as merged, each object is tied to the header stored under the key built from the bill
        // type and the document's primary key.
        List<WriteOffObjectBase> writeOffObjects = new ArrayList<>(16);
        Map<String, DynamicObject> autoBillHeadMapping = this.getSnapShootHolder().getAutoBillHeadMapping();
        // 是否合并自动生单，取自核销快照
        boolean mergeAutoBill = this.getSnapShootHolder().isMergeAutoBill();
        for (DynamicObject autoBillObj : autoBill1List) {
            String billKey = CommonUtils.getWfBillKey(writeOffBillConfig.getBillType(), autoBillObj.getPkValue());

            DynamicObject bill = autoBillHeadMapping.get(billKey);
            // 按单据配置构建自动生单单据的核销对象
            List<WriteOffObject> writeOffObjectList =
                WriteOffGroupHelper.buildAutoWriteOffObjects(typeConfig, writeOffBillConfig, autoBillObj);

            for (WriteOffObject wfObj : writeOffObjectList) {
                WriteOffObjectBase writeOffObjectBase = wfObj.getWriteOffObjectBase();
                if (mergeAutoBill) {
                    writeOffObjectBase.setMergeAutoBill(bill);
                }
                writeOffObjects.add(writeOffObjectBase);
            }
        }
        return writeOffObjects;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return null;
    }

    /**
     * Aligns objects by position: the j-th main object maps to the j-th object of every assist
     * queue, and the last main object also takes every assist object beyond its position. Keys and
     * values are pk_number strings, so main objects with equal keys share one list. For example,
     * main [A,B] with assist [a,b,c,d] gives A→[a] and B→[b,c,d]. Main [A,B,C] with assist [a]
     * gives A→[a] and empty lists for B and C.
     */
    private Map<String, List<String>> getWfQueueMapping(List<IWriteOffQueue> writeOffQueueList) {
        Map<String, List<String>> result = new HashMap<>(16);
        int size = writeOffQueueList.size();
        // Index 0 is read as the main queue; groupByRecord puts the main queue there.
        int queueSize = writeOffQueueList.get(0).size();
        List<WriteOffObjectBase> mainWriteOffObjectList = writeOffQueueList.get(0).peekAll();

        for (int j = 0; j < queueSize; j++) {
            String mainWfObjKey = mainWriteOffObjectList.get(j).getPkValue().toString()
                    + "_" + mainWriteOffObjectList.get(j).getWriteOffNumber();
            for (int i = 1; i < size; i++) {
                List<String> assistWfObjStr = result.getOrDefault(mainWfObjKey, new ArrayList<>(16));
                List<WriteOffObjectBase> assistWriteOffObjectList = writeOffQueueList.get(i).peekAll();
                int assistWriteOffQueueSize = assistWriteOffObjectList.size();
                if (assistWriteOffQueueSize > j) {
                    assistWfObjStr.add(assistWriteOffObjectList.get(j).getPkValue().toString()
                            + "_" + assistWriteOffObjectList.get(j).getWriteOffNumber().toString());
                }
                // 主队列最后一个对象同时对应辅队列中剩余的全部对象
                if (j == queueSize - 1 && j < assistWriteOffQueueSize - 1) {
                    dealAssistWfObj(assistWfObjStr, assistWriteOffObjectList, j + 1);
                }
                result.put(mainWfObjKey, assistWfObjStr);
            }
        }
        return result;
    }

    /**
     * Appends the pk_number keys of all assist objects from index to the end of the list.
     */
    private void dealAssistWfObj(List<String> assistWfObjList,
        List<WriteOffObjectBase> assistWriteOffObjectList, int index) {
        for (int k = index; k < assistWriteOffObjectList.size(); k++) {
            WriteOffObjectBase writeOffObjectBase = assistWriteOffObjectList.get(k);
            assistWfObjList
                .add(writeOffObjectBase.getPkValue().toString()
                        + "_" + writeOffObjectBase.getWriteOffNumber().toString());
        }
    }
}
