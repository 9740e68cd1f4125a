/*
 * Maps a write-off record template type to a new back-write strategy and hands it the shared
 * reversal context. Main-assist, up-down and left-right templates each get their own strategy
 * class. Any other value, including null, raises a KDBizException before a strategy is created.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.AbstractBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.LeftRightBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.MainAssistBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.UpDownBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 描述: <br>
 * 销账反写策略工厂类
 *
 */
public class BackWfStrategyFactory {

    /**
     * 构建销账反写具体策略
     *
     * @param wfTemplateType 销账记录对应模板类型
     * @param holder         销账反写上下文
     * @return 销账反写策略
     */
    public static AbstractBackWfStrategy create(WriteoffTemplateTypeEnum wfTemplateType, BackWfKdtxParamHolder holder) {
        // Stays null only on the throwing branch, so the setHolder call below always has an
        // instance.
        AbstractBackWfStrategy backWfStrategy = null;

        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
            // 主辅单销账
            backWfStrategy = new MainAssistBackWfStrategy();
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType) {
            // 上下铺
            backWfStrategy = new UpDownBackWfStrategy();
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
            // 左右铺
            backWfStrategy = new LeftRightBackWfStrategy();
        } else {
            // 其他暂不支持
            throw new KDBizException("not support type:" + wfTemplateType);
        }

        // Each call builds a fresh strategy, so the holder bound here belongs to this instance
        // alone.
        backWfStrategy.setHolder(holder);
        return backWfStrategy;
    }

}
