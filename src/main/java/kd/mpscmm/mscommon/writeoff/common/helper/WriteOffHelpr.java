/*
 * Finds, for the given schemes, entity and bill ids, the source bills and source entries that
 * match. It wraps the inputs in a request parameter, runs the scheme match config load actions on
 * an execution context built from it, and reads the result from the same request parameter.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.SchemeMatchReqParam;

/**
 * 核销外部接口辅助类.
 */
public class WriteOffHelpr {

	/**
	 * 查找匹配的源单
	 * 
	 * @param schemeIds
	 * @param entity
	 * @param billIds
	 * @return Map {@code <sourceId,Set<sourceEntryId>>}
	 */
	public static Map<Object, Set<Object>> getMatchedBillByScheme(List<Long> schemeIds, String entity,
			List<Object> billIds) {
		// 1.构造请求参数
		SchemeMatchReqParam reqParam = new SchemeMatchReqParam(schemeIds, entity, billIds);
		// The context holds reqParam, which is how the actions write the match map that is
		// returned below.
		WriteOffExecuteContext executeContext = new WriteOffExecuteContext(reqParam);

		// 2.执行能力
		WriteOffActionProcessor processor = WriteOffActionProcessor
				.build(WriteOffActionFactory.getSchemeMatchConfigLoadActions());
		// Must finish before getMatchInfoList is read, because the result is filled in during
		// processing.
		processor.doProcess(executeContext);

		// 3.处理结果
		return reqParam.getMatchInfoList();
	}
	
}
