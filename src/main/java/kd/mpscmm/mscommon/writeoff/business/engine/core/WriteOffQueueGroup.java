/*
 * Holds the queues for one match group's write-off. candidateQueues keeps every queue in insertion
 * order. The promoter queue is also stored as mainQueue, and each participant or auto queue is
 * also stored in assistQueues. Creating the promoter queue first therefore keeps the main queue at
 * the front of the candidates. sort() orders every candidate queue by its bill sort configs. The
 * class also assigns a unique key on demand and gathers back-write-off details, returned as JSON.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.IQueueSortable;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销队列分组
 *
 */
public class WriteOffQueueGroup {

    // 队列组的唯一标识
    private String uniqueKey;
    // 匹配分组
    private WriteOffMatchGroup group;
    // 候选队列，最终用于主体匹配
    private List<IWriteOffQueue> candidateQueues = new ArrayList<>(16);
    // 主要核销队列,实际上与候选队列中第一个队列是相同的
    private IWriteOffQueue mainQueue;
    // 辅助核销队列
    private List<IWriteOffQueue> assistQueues = new ArrayList<>(16);
    // 退回抛单信息
    private BackWriteOffDetail detail = null;

    public WriteOffQueueGroup(WriteOffMatchGroup group) {
        this.group = group;
    }

    /**
     * 创建核销分组的队列从另一个队列中
     */
    public void createFromList(List<IWriteOffQueue> queues) {
        // Replaces the existing queues: the first queue becomes main and the rest become assist.
        // For example, [q0, q1, q2] gives main q0 and assist [q1, q2]. An empty list leaves
        // mainQueue at its previous value.
        candidateQueues.clear();
        assistQueues.clear();

        candidateQueues.addAll(queues);
        int i = 0;
        for (IWriteOffQueue queue : queues) {
            if (i == 0) {
                mainQueue = queue;
            } else {
                assistQueues.add(queue);
            }
            i++;
        }
    }

    /**
     * 创建主体核销队列
     */
    public void createPromoterQueue(List<WriteOffObject> writeOffObjects) {
        if (CollectionUtils.isEmpty(writeOffObjects)) {
            // Empty input is rejected with a business exception carrying a localized message,
            // instead of producing an empty main queue.
            throw new KDBizException(ResManager.loadKDString("核销过滤后结果为空。", "WriteOffBillDispatcher_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        IQueueSortable iQueueSortable = getQueueSortable(writeOffObjects);
        candidateQueues.add(iQueueSortable);
        mainQueue = iQueueSortable;
    }

    /**
     * 创建参与核销队列
     */
    public void createParticipantQueue(List<WriteOffObject> candidates) {
        if (CollectionUtils.isEmpty(candidates)) {
            // An empty candidate list still adds an empty queue, with no sort configs and no bill
            // config. This keeps one assist queue per call.
            IQueueSortable candidateQueue = new WriteOffObjectQueue(new ArrayList(16), getSchemeContextConfig(), null);
            candidateQueues.add(candidateQueue);
            assistQueues.add(candidateQueue);
        } else {
            IQueueSortable candidateQueue = getQueueSortable(candidates);
            candidateQueues.add(candidateQueue);
            assistQueues.add(candidateQueue);
        }
    }

    /**
     * 添加自动核销队列
     */
    public void addAutoWriteOffQueue(List<WriteOffObject> autoWfObjs) {
        // Objects are added in the given order, and no sort configuration or bill config is
        // attached to this queue.
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
        for (WriteOffObject writeOffObject : autoWfObjs) {
            writeOffQueue.add(writeOffObject.getWriteOffObjectBase());
        }
        candidateQueues.add(writeOffQueue);
        assistQueues.add(writeOffQueue);
    }

    /**
     * 根据单据排序配置构造队列
     */
    private IQueueSortable getQueueSortable(List<WriteOffObject> candidates) {
        // The first candidate's bill config chooses the sort configs for the whole list, so the
        // list must be non-empty and all its items are sorted by that bill type's rules.
        WriteOffBillConfig writeOffBillConfig = candidates.get(0).getWriteOffBillConfig();
        String billAlias = writeOffBillConfig.getBillAlias();
        List<BillSortConfig> billSortConfigs = getSchemeConfig().getBillSortConfigsByBillTypeKey(billAlias);
        IQueueSortable candidateQueue = new WriteOffObjectQueue(billSortConfigs, getSchemeContextConfig(), writeOffBillConfig);
        for (WriteOffObject writeOffObject : candidates) {
            candidateQueue.add(writeOffObject.getWriteOffObjectBase());
        }
        return candidateQueue;
    }

    /**
     * 队列排序
     */
    public void sort() {
        // Every candidate queue must implement IQueueSortable, or this cast throws.
        for (IWriteOffQueue queue : candidateQueues) {
            ((IQueueSortable) queue).sort();
        }
    }

    public List<IWriteOffQueue> getCandidateQueues() {
        return candidateQueues;
    }

    public IWriteOffQueue getMainQueue() {
        return mainQueue;
    }

    public List<IWriteOffQueue> getAssistQueues() {
        return assistQueues;
    }

    private SchemeContextConfig getSchemeContextConfig() {
        return getGroup().getSchemeContextConfig();
    }

    private SchemeConfig getSchemeConfig() {
        return getGroup().getSchemeConfig();
    }

    public WriteOffMatchGroup getGroup() {
        return group;
    }

    public String getUniqueKey() {
        // The key is generated with DB.genStringId on first read unless one was set, and is then
        // reused on later calls.
        if (StringUtils.isEmpty(this.uniqueKey)) {
            this.uniqueKey = DB.genStringId("WriteOffQueueGroup");
        }
        return uniqueKey;
    }

    public void setUniqueKey(String groupUniqueKey) {
        this.uniqueKey = groupUniqueKey;
    }

    public void addBackWriteOffInfo(BackWriteOffDetail.AutoGeneration autoGeneration) {
        if (this.detail == null) {
            detail = new BackWriteOffDetail();
        }
        detail.addAutoBill(autoGeneration);
    }

    public String getDetail() {
        // Returns null when no back-write-off info was added; otherwise returns the detail
        // serialised by fastjson.
        if (this.detail != null) {
            return JSONObject.toJSONString(detail);
        }
        return null;
    }
}
