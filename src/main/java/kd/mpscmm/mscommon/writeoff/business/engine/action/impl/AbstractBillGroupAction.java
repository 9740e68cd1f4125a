/*
 * Group actions share one step: a subclass builds the match groups, and doAction logs how many
 * were built and appends them to the execute context, where the later execute actions read them.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

/**
 * 核销单据分组抽象类
 * <p/>
 * 子类按各自的核销模式（流程、手工、自动、方案匹配）将参与核销的单据构建为核销匹配分组，
 * 分组结果放入核销执行上下文，供后续核销执行动作使用
 */
public abstract class AbstractBillGroupAction extends AbstractWriteOffAction {

    @Override
    protected void doAction() {
        // The result is dereferenced for its size, so a subclass with nothing to group must return
        // an empty list, not null.
        List<WriteOffMatchGroup> billGroups = this.getBillGroup();
        log.info(String.format("核销动作【%s】生成核销匹配分组%s个。", this.getClass().getName(), billGroups.size()));
        this.getExecuteContext().addWriteOffGroups(billGroups);
    }

    /**
     * 获取核销匹配分组
     * @return 核销匹配分组
     */
    protected abstract List<WriteOffMatchGroup> getBillGroup();
}
