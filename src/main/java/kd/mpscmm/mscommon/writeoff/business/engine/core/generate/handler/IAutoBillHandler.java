/*
 * One processing step over generated write-off groups; an implementation may change the list in
 * place and return it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoBillWriteOffGroup;

/**
 * 
 * <p>
 * 自动生成单据处理接口
 */
public interface IAutoBillHandler {
    List<AutoBillWriteOffGroup> execute(List<AutoBillWriteOffGroup> genBills);
}
