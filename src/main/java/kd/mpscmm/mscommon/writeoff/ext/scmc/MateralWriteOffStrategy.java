/*
 * Matches one material per call. The head of the first queue names the material, each queue's
 * objects of that material are summed, and the smallest absolute sum is the quantity to match.
 * pickWriteOffObjects takes that quantity out of every queue, splitting an object where needed,
 * and returns the selections in queue order. isCompleted stops the engine as soon as any queue is
 * empty.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 物料核销：各队列只挑选与首个队列队首对象同一物料的核销对象，按各队列该物料核销数量绝对值最小者核销，超出部分拆分后放回队列。
 * 除名称和注册处的注释外别无线索：按委外采购核销(PurOmWriteOffStrategy)的挑选和拆分写法，以物料为匹配维度。
 */
public class MateralWriteOffStrategy extends AbstractWriteOffStrategy {

    private static final Log logger = LogFactory.getLog(MateralWriteOffStrategy.class);

    /**
     * Path read from each object's data to compare materials by id.
     */
    private static final String MATERIAL = "material.masterid";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_IN);
    }

    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            if (candidateQueue.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        logger.info("MateralWriteOffStrategy-进入物料核销策略");
        // With one queue there is nothing to match against, so the list comes back unchanged and
        // nothing is removed.
        if (candidateQueues.size() == 1) {
            return candidateQueues;
        }
        IWriteOffQueue mainQueue = candidateQueues.get(0);
        while (!mainQueue.isEmpty()) {
            Long materialId = mainQueue.peek().getWriteOffObject().getLong(MATERIAL);
            // 各队列该物料的核销数量，取绝对值最小者为本次核销数
            BigDecimal needWfNum = null;
            for (IWriteOffQueue candidateQueue : candidateQueues) {
                BigDecimal sumWfNum = BigDecimal.ZERO;
                for (WriteOffObjectBase wfObj : candidateQueue.peekAll()) {
                    if (materialId.compareTo(wfObj.getWriteOffObject().getLong(MATERIAL)) == 0) {
                        sumWfNum = sumWfNum.add(wfObj.getWriteOffNumber());
                    }
                }
                // Sums keep their sign until abs is taken, so a main queue of 8 and another of -5
                // give a need of 5.
                if (needWfNum == null || sumWfNum.abs().compareTo(needWfNum) < 0) {
                    needWfNum = sumWfNum.abs();
                }
            }
            if (needWfNum.signum() == 0) {
                // 其他队列没有该物料，该核销对象不参与本次核销
                logger.info("MateralWriteOffStrategy-物料没有可核销的对方单据，物料id:" + materialId);
                // The head is removed and marked not complete; removing it is what moves the loop
                // on to the next head.
                mainQueue.poll().setWfComplete(false);
                continue;
            }
            List<IWriteOffQueue> selectQueues = new ArrayList<>(candidateQueues.size());
            for (IWriteOffQueue candidateQueue : candidateQueues) {
                selectQueues.add(pickMaterial(candidateQueue, materialId, needWfNum));
            }
            return selectQueues;
        }
        // Null once every head of the main queue has been dropped without a match.
        return null;
    }

    /**
     * 从队列中挑选该物料的核销对象，累计到本次核销数为止，超出部分拆分后放回队列
     */
    private IWriteOffQueue pickMaterial(IWriteOffQueue candidateQueue, Long materialId, BigDecimal needWfNum) {
        // Selected objects go to the clone; the original queue is emptied and refilled with the
        // rest at the end.
        IWriteOffQueue selectQueue = candidateQueue.simpleClone();
        List<WriteOffObjectBase> leftWfObjs = new ArrayList<>(16);
        BigDecimal accureWfNum = BigDecimal.ZERO;
        for (WriteOffObjectBase wfObj : candidateQueue.peekAll()) {
            BigDecimal wfNum = wfObj.getWriteOffNumber();
            boolean sameMaterial = materialId.compareTo(wfObj.getWriteOffObject().getLong(MATERIAL)) == 0;
            // Objects of other materials, and any object seen once the need is met, stay for later
            // rounds.
            if (!sameMaterial || accureWfNum.compareTo(needWfNum) == 0) {
                leftWfObjs.add(wfObj);
            } else if (needWfNum.compareTo(accureWfNum.add(wfNum.abs())) >= 0) {
                selectQueue.add(wfObj);
                accureWfNum = accureWfNum.add(wfNum.abs());
            } else {
                // 需要拆分：本次核销剩余需求数，余量放回队列
                BigDecimal crtWfNum = needWfNum.subtract(accureWfNum);
                if (wfNum.signum() < 0) {
                    crtWfNum = crtWfNum.negate();
                }
                wfObj.setActualLogicWriteOffNumber(crtWfNum);
                wfObj.setCurWriteOffNumber(crtWfNum);
                selectQueue.add(wfObj);

                // The copy is cloned after the cut is set, then both numbers on the copy are
                // overwritten with the remainder.
                WriteOffObjectBase wfObjCopy = wfObj.clone();
                wfObjCopy.setActualLogicWriteOffNumber(wfNum.subtract(crtWfNum));
                wfObjCopy.setCurWriteOffNumber(wfNum.subtract(crtWfNum));
                leftWfObjs.add(wfObjCopy);
                accureWfNum = needWfNum;
            }
        }
        candidateQueue.pollAll();
        if (!leftWfObjs.isEmpty()) {
            candidateQueue.addAll(leftWfObjs);
        }
        return selectQueue;
    }
}
