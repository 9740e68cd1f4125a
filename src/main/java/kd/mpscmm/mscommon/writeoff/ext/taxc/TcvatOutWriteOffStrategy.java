/*
 * Runs the sequential write-off strategy for one write-off type after removing duplicate buyers
 * across candidate groups. batchExecute walks the groups in order and, in each group's first
 * assist queue, removes objects whose buyername already appeared in an earlier group, then hands
 * all groups to the parent. pickWriteOffObjects defers to the parent and empties the picked queues
 * once they report completion.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SequenceWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 销项发票核销策略：
 *    同一购买方名称的源单据只保留在最先出现的分组中，其后分组中的同名源单据会被移除。
 *
 */
public class TcvatOutWriteOffStrategy extends SequenceWriteOffStrategy {

    //核销类型id
    @Override
    public Set<Long> getWriteOffTypeIds() {
        //核销类型
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ZPHX_XXFP);
    }

    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> allCandidateQueues) {

        // Holds buyer names seen in all earlier groups; a group's own names are added only after
        // that group has been scanned, so duplicates inside one group are kept. For example, group
        // A with buyers X and Y followed by group B with Y and Z leaves B with only Z.
        HashSet<String> otherGroupSet = new HashSet(256);
        //首先从队列获取掉前面使用的数据
        for (WriteOffQueueGroup allCandidateQueue : allCandidateQueues) {
            List<IWriteOffQueue> assistQueues = allCandidateQueue.getAssistQueues();
            if (assistQueues == null || assistQueues.size() <= 0) {
                continue;
            }
            // Only the first assist queue is scanned; groups without assist queues are skipped and
            // add no names.
            IWriteOffQueue iWriteOffQueue = assistQueues.get(0);
            List<WriteOffObjectBase> baseList = iWriteOffQueue.peekAll();
            Iterator<WriteOffObjectBase> iterator = baseList.iterator();
            HashSet<String> curgroupset = new HashSet(256);
            while (iterator.hasNext()) {
                WriteOffObjectBase next = iterator.next();
                String buyername = (String) next.getValue("buyername");
                if (otherGroupSet.contains(buyername)) {
                    iterator.remove();
                } else {
                    curgroupset.add(buyername);
                }
            }
            otherGroupSet.addAll(curgroupset);
        }

        super.batchExecute(schemeContextConfig, allCandidateQueues);
    }

    /**
     * 批量待处理核销对象的冻结源单据并且做核销
     *
     * @param configArgs         引擎解析的方案封装结构
     * @param candidateQueues    需要被整理的数据对象
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig configArgs, List<IWriteOffQueue> candidateQueues) {

        List<IWriteOffQueue> iWriteOffQueues = super.pickWriteOffObjects(configArgs, candidateQueues);

        //已完成的队列直接清空
        if (isCompleted(iWriteOffQueues)) {
            // Clearing returns an empty list, so nothing further is picked once isCompleted is
            // true.
            iWriteOffQueues.clear();
        }
        return iWriteOffQueues;

    }
}
