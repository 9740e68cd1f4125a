/*
 * Chooses and runs the write-off strategies for one write-off type over a list of queue groups.
 * writeOff first lets plugins adjust the groups through beforeWriteOff. It then runs either the
 * last strategy plugin from WfPluginExtFactory or a built-in strategy picked from the type config,
 * the agency parameter and the scheme config. doBatchWriteOff gives template-based strategies the
 * shared contexts before calling batchExecute, and logs the elapsed time. setSchemeContextConfig
 * has to be called before writeOff, because the built-in branches call methods on that config and
 * every strategy receives it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractTemplateWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SequenceWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SingleWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.ValueEqualsWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.AgencyWriteOffStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销策略执行器
 */
public class WriteOffStrategyExecutor {

	private static final Log logger = LogFactory.getLog(WriteOffStrategyExecutor.class);

	/**
	 * Not set by the constructor, so it stays null until setSchemeContextConfig is called; it is
	 * passed to every batchExecute call and to each red queue built in pickRedQueues.
	 */
	private SchemeContextConfig schemeContextConfig;
	/**
	 * 核销上下文
	 */
	private final WriteOffExecuteContext executeContext;
	/**
	 * Source of the type config and snapshot holder for every strategy; executeContext is read
	 * from it once, in the constructor.
	 */
	private final WriteOffTypeContext writeOffTypeContext;

	public WriteOffStrategyExecutor(WriteOffTypeContext writeOffTypeContext) {
		this.writeOffTypeContext = writeOffTypeContext;
		this.executeContext = writeOffTypeContext.getExecuteContext();
	}

	public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
		this.schemeContextConfig = schemeContextConfig;
	}

	public void writeOff(List<WriteOffQueueGroup> queueGroups) {
		WriteOffTypeConfig typeConfig = this.writeOffTypeContext.getTypeConfig();

        //1.beforeWriteOff
		executeContext.getPluginFactory().createWriteOffPluginProxy(typeConfig).beforeWriteOff(queueGroups);
		// Only logs: execution goes on with the empty list, so the chosen strategies still run but
		// receive no groups.
		if(queueGroups.isEmpty()) {
		    logger.info("插件执行beforeWriteOff后匹配为空，无法进行核销。");
		}
		
		WriteOffParamManager wfParam = this.writeOffTypeContext.getExecuteContext().getWfParam();
		// 核销策略插件，如有，只执行最后一个插件的核销策略
        List<IWriteOffStrategyPlugin> plugins = WfPluginExtFactory.execute(typeConfig);
        // When any strategy plugin exists, only the last one runs and every built-in branch below
        // is skipped, including the rejection of type "B".
        if (!CollectionUtils.isEmpty(plugins)) {
            IWriteOffStrategyPlugin writeOffStrategy = plugins.get(plugins.size() - 1);
            doBatchWriteOff(writeOffStrategy, queueGroups);
        }else {
            // Without a plugin, a type whose writeofftype is "B" is rejected before any write-off
            // is done.
            if("B".equals(typeConfig.getObj().getString("writeofftype"))) {
                throw new KDBizException("not support feeshare type: " + typeConfig.getName());
            }else if(wfParam.isNewAgency() && (WriteOffTypeIdConst.HXLB_WTDX_SALES.equals(typeConfig.getId()) || WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN.equals(typeConfig.getId()))){
              //先核销取出的红字对象，再核销全部队列。
                doBatchWriteOff(new AgencyWriteOffStrategy(), batchPickRedQueues(queueGroups));
                // Second agency pass over the full groups; the first pass only saw the red objects
                // gathered by batchPickRedQueues.
                doBatchWriteOff(new AgencyWriteOffStrategy(), queueGroups);
            }else if(this.schemeContextConfig.isSingle()) {
              //单笔核销
            	SingleWriteOffStrategy singleWriteOffStrategy=new SingleWriteOffStrategy();
                doBatchWriteOff(singleWriteOffStrategy, queueGroups);
            } else if (this.schemeContextConfig.isOnlyEquals()) {
                // 完全一致核销
                doBatchWriteOff(new ValueEqualsWriteOffStrategy(), queueGroups);
            } else {
                // 先尝试完全一致核销
                if (this.schemeContextConfig.isEqualsFirst()) {
                    // When equals-first is on, the order is: exact-value pass on the full groups,
                    // then red objects only, then the full groups with the sequence strategy.
                    doBatchWriteOff(new ValueEqualsWriteOffStrategy(), queueGroups);
                }
                // 再核销取出的红字对象，最后核销全部队列。
                doBatchWriteOff(new SequenceWriteOffStrategy(), batchPickRedQueues(queueGroups));
                // Final sequence pass over the original groups, after the red-only pass.
                doBatchWriteOff(new SequenceWriteOffStrategy(), queueGroups);
            }
		}
    }
    
    private void doBatchWriteOff(IWriteOffStrategyPlugin writeOffStrategy, List<WriteOffQueueGroup> queueGroups) {
        WriteOffTypeConfig typeConfig = this.writeOffTypeContext.getTypeConfig();
        // Only template strategies receive the execute context, snapshot holder and type config;
        // other plugin strategies get just the scheme config and the groups.
        if (writeOffStrategy instanceof AbstractTemplateWriteOffStrategy) {
            AbstractTemplateWriteOffStrategy strategy = (AbstractTemplateWriteOffStrategy) writeOffStrategy;
            strategy.setExecuteContext(this.executeContext);
            strategy.setSnapShootHolder(this.writeOffTypeContext);
            strategy.setTypeConfig(typeConfig);
        }
        // Times only batchExecute, so the logged milliseconds do not include the setup above.
        long startTime = System.currentTimeMillis();
        logger.info(String.format("核销类别【%s】执行核销策略%s开始。", typeConfig.getName(),
                        writeOffStrategy.getClass().getSimpleName()));
        writeOffStrategy.batchExecute(schemeContextConfig, queueGroups);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("核销类别【%s】执行核销策略%s结束，耗时%sms。", typeConfig.getName(),
                writeOffStrategy.getClass().getSimpleName(), (endTime - startTime)));
    }

    private List<WriteOffQueueGroup> batchPickRedQueues(List<WriteOffQueueGroup> queueGroups) {
        // Builds one red group per input group, in the same order, even when a group yields no red
        // objects.
        List<WriteOffQueueGroup> redWriteOffQueues = new ArrayList<WriteOffQueueGroup>(16);
        for (WriteOffQueueGroup queue : queueGroups) {
            redWriteOffQueues.add(this.pickRedQueues(queue));
        }
        return redWriteOffQueues;
    }
    
    private WriteOffQueueGroup pickRedQueues(WriteOffQueueGroup candidateQueues) {
        List<IWriteOffQueue> redQueues = new ArrayList<IWriteOffQueue>(10);
        for (IWriteOffQueue writeOffQueue : candidateQueues.getCandidateQueues()) {
            // Each candidate queue gets its own red queue, built with the current scheme config
            // and null as its third argument.
            IWriteOffQueue redQueue = new WriteOffObjectQueue(new ArrayList(16),
                    schemeContextConfig, null);
            // Keeps polling until pollRedObject returns null, moving every red object it yields
            // into redQueue.
            while (true) {
                WriteOffObjectBase redObject = writeOffQueue.pollRedObject();
                if (redObject == null) {
                    break;
                }
                redQueue.add(redObject);
            }
            redQueues.add(redQueue);
        }
        // The red group keeps the source group's key, so it is grouped the same way as the queues
        // it came from.
        WriteOffQueueGroup redQueueGroup = new WriteOffQueueGroup(candidateQueues.getGroup());
        redQueueGroup.createFromList(redQueues);
        return redQueueGroup;
    }
}
