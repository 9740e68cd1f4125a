/*
 * Base class for per-write-off-type context holders. The type config is fixed at construction and
 * exposed read-only, and each subclass keeps its own data.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 核销类别上下文抽象类：按核销类别保存核销过程中的数据（如核销快照、自动生成单据）
 */
public abstract class AbstractWriteOffTypeContext {

    /**
     * 核销类别配置
     */
    private final WriteOffTypeConfig typeConfig;

    protected AbstractWriteOffTypeContext(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }
}
