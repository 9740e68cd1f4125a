/*
 * Runs automatic write-off without match rules. First, each match group's own objects become a
 * sorted promoter queue that is written off on its own. Then each manual group from the context is
 * initialised with true and written off the same way, using the first match group as the owning
 * group. No participant queues are built, so each queue group holds only a main queue.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单据核销分组(自动)
 *
 */
public class SinglelWfGroupExecutor extends AbstractWfGroupExecutor {


    /**
     * 执行方案
     */
    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        if (CollectionUtils.isEmpty(matchGroups)) {
            return;
        }
        singleMainWriteOff(matchGroups);
        // The manual-group pass borrows only the first match group for its scheme and sort
        // configuration.
        singleAssWriteOff(matchGroups.get(0));
    }


    /**
     * 单据自匹配,不涉及到匹配规则，只是单纯的过滤查询
     */
    private void singleAssWriteOff(WriteOffMatchGroup group) {
        List<WriteOffManualGroup> participants = getExecuteContext().getWriteOffManualGroups();
        for (WriteOffManualGroup participant : participants) {
            WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(group);
            // A null participant is skipped, and the queue group created for it above is
            // discarded.
            if (participant == null) {
                continue;
            }
            participant.initWriteOffObject(true);
            // This emptiness check keeps createPromoterQueue from throwing on a participant that
            // has no objects.
            if (CollectionUtils.isNotEmpty(participant.getWriteOffObjects())) {
                queueGroup.createPromoterQueue(participant.getWriteOffObjects());
                queueGroup.sort();
                //核销
                doWriteOff(Collections.singletonList(queueGroup));
            }
        }
    }

    /**
     * 主组核销
     */
    private void singleMainWriteOff(List<WriteOffMatchGroup> matchGroups) {
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
            WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
            List<WriteOffObject> writeOffObjects = queueGroup.getGroup().getWriteOffObjects();
            if (CollectionUtils.isNotEmpty(writeOffObjects)) {
                queueGroup.createPromoterQueue(queueGroup.getGroup().getWriteOffObjects());
                queueGroup.sort();
                //核销
                doWriteOff(Collections.singletonList(queueGroup));
            }
        }
    }
}
