/*
 * Lets a plugin replace how write-off queues are worked through. batchExecute is the one required
 * method, and the default execute passes a single candidate list into it. An implementer that
 * writes only batchExecute therefore handles both calls.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 *  核销策略插件，替换核销执行层的核销推进策略
 */
@SdkPublic
public interface IWriteOffStrategyPlugin extends IWriteOffBasePlugin {

	/**
	 * 批量执行核销
	 * @param schemeContextConfig 核销方案上下文配置
	 * @param queueGroups 核销队列分组
	 */
	void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups);

	/**
	 * 执行一组候选队列的核销，第一个队列为核销主方
	 * @param schemeContextConfig 核销方案上下文配置
	 * @param candidateQueues 候选核销队列
	 */
	default void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
		// The list is loaded into one group built with a null argument and handed on as a
		// one-element list; for example, three candidate queues reach batchExecute as a single
		// group.
		WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(null);
		queueGroup.createFromList(candidateQueues);
		batchExecute(schemeContextConfig, Collections.singletonList(queueGroup));
	}
}
