/*
 * Contract for a strategy that reverses write-off effects on one document, under the write-off
 * type configuration that governs it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

public interface IBackWfStrategy {
    /**
     * 销账反写
     *
     * @param header     销账类型对象
     * @param document  单据对象
     */
    void backWriteOff(WriteOffTypeConfig header, DynamicObject document);
}
