/*
 * Drives consignment-sales write-off by taking the same quantity from every candidate queue until
 * one runs empty. It then chooses how generated bills are processed. The write-off type id picks
 * the row splitter, with negation for returns, and the merge setting decides whether bills are
 * split by queue. The arrange handler is added last in every case.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.AutoBillArrangeHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.IAutoBillHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.SplitByWriteOffQueueHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractNewWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class AgencyWriteOffStrategy extends AbstractNewWriteOffStrategy {

    private static final Log logger = LogFactory.getLog(AgencyWriteOffStrategy.class);

    /**
     * 任何一个队列为空即核销完成
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // One empty queue ends the write-off, because it has nothing left to match against the
        // others.
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            if (writeOffQueue.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 挑选核销对象：各队列按相同数量出队
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        logger.info("委托代销核销AgencyWriteOffStrategy");
        List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);
        // 需要核销的数量：各队列中绝对值最小的核销数量
        BigDecimal needWriteOffNumber = countWriteOffNumber(candidateQueues);
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            IWriteOffQueue writeOffQueue = candidateQueue.pollQueue(false, needWriteOffNumber);
            selectedQueues.add(writeOffQueue);
        }
        return selectedQueues;
    }

    private BigDecimal countWriteOffNumber(List<IWriteOffQueue> candidateQueues) {
        // Integer.MAX_VALUE is a starting bound, and it is returned unchanged when no queue's sum
        // is smaller in magnitude. Example: sums 8 and -5 give -5, since 5 < 8, and the sign of
        // that queue is kept.
        BigDecimal sumWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            // 取绝对值最小的队列核销数量
            BigDecimal thisSumWriteOffNumber = writeOffQueue.getSumWriteOffNumber();
            if (thisSumWriteOffNumber.abs().compareTo(sumWriteOffNumber.abs()) < 0) {
                sumWriteOffNumber = thisSumWriteOffNumber;
            }
        }
        return sumWriteOffNumber;
    }
    /**
     * 按核销类别添加拆行处理，并按是否合并生成单据决定是否拆单
     */
    @Override
    protected List<IAutoBillHandler> getAutoBillHandlers() {
        List<IAutoBillHandler> handlers = new ArrayList<>(2);

        // Sales types split without negation and sales-return types with negation; any other type
        // id gets no row splitter.
        if(WriteOffTypeIdConst.HXLB_WTDX_SALES.equals(getTypeConfig().getId())) {
            handlers.add(new AgencyRowSplitHandler(false));
        } else if(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN.equals(getTypeConfig().getId())) {
            handlers.add(new AgencyRowSplitHandler(true));
        }

        // 不合并生成单据时，按核销队列拆单
        if (!getTypeConfig().isMergeAutoBill()) {
            logger.info("委托代销核销 生成执行单据拆分");
            handlers.add(new SplitByWriteOffQueueHandler());
        } else {
            logger.info("委托代销核销 生成单据合并不拆分");
        }

        // The arrange handler is always added after the optional handlers above.
        handlers.add(new AutoBillArrangeHandler());
        return handlers;
    }
}
