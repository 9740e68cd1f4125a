/*
 * Template for handlers that may merge or split generated write-off groups: execute calls the hook
 * canMergeOrSplit and runs doExeucte only when it returns true, otherwise returning the input list
 * untouched. The convert rule given to setCre is kept for subclasses, which read it through
 * getConvertRuleElement.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoBillWriteOffGroup;

public abstract class AbstractMergeSplitHandler implements IAutoBillHandler {

    private ConvertRuleElement cre = null;

    public void setCre(ConvertRuleElement cre) {
        this.cre = cre;

    }

    /**
     * @return ConvertRuleElement
     */
    protected final ConvertRuleElement getConvertRuleElement() {
        return cre;
    }

    /**
     * Being final, subclasses can only change the hook and the split step; the default hook
     * returns true, so doExeucte runs unless the hook is overridden.
     */
    @Override
    public final List<AutoBillWriteOffGroup> execute(List<AutoBillWriteOffGroup> genBills) {
        if (canMergeOrSplit(genBills)) {
            return doExeucte(genBills);
        }
        return genBills;
    }

    /**
     * 是否符合合并拆分规则
     * @param genBills
     * @return
     */
    protected boolean canMergeOrSplit(List<AutoBillWriteOffGroup> genBills) {
        return true;
    }

    /**
     * 执行拆分
     *
     * @param genBills
     * @return
     */
    protected abstract List<AutoBillWriteOffGroup> doExeucte(List<AutoBillWriteOffGroup> genBills);
}
