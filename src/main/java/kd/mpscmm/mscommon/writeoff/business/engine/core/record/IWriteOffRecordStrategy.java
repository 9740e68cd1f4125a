package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 核销记录生成策略：按核销记录模板将核销队列生成核销记录
 */
public interface IWriteOffRecordStrategy {

    /**
     * 生成核销记录
     *
     * @param typeConfig     核销类别配置
     * @param writeOffQueues 核销队列
     * @param writeDetail    核销明细（反核销使用的JSON字符串）
     * @return 核销记录单值来源集合
     */
    WriteOffRecordMapper generate(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, String writeDetail);
}
