package kd.mpscmm.mscommon.writeoff.common.cols;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段树的字段选择策略：决定单据的某个字段是否可以在字段树中选择
 */
public interface IColsSelectStrategy {

    /**
     * 字段是否可选
     *
     * @param property 单据字段
     * @return true 可选（保留在字段树中），false 不可选（从字段树中过滤掉）
     */
    boolean filterPro(IDataEntityProperty property);
}
