package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.math.BigDecimal;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * 核销快照数量持有者：提供核销对象已被（未完成回写的）核销快照占用的核销数量
 */
public interface IWFSnapshotQtyHolder {

    /**
     * 获取核销对象在快照中的已核销数量
     *
     * @param writeOffObj 核销对象
     * @return 快照中的已核销数量
     */
    BigDecimal getWriteOffQty(WriteOffObject writeOffObj);
}
