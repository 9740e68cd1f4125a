/*
 * Runs a batch write-off in fixed steps for strategy subclasses. Each unfinished queue group is
 * matched with pickWriteOffObjects and split into record groups with wfRecordGroup. If the type
 * needs it, bills are then generated through a BOTP rule. Finally one record is built per group
 * and all records go to handleRecords. Bill generation groups objects by write-off bill entity and
 * runs that entity's single BOTP config. It maps generated bills back to source objects through
 * link info and passes the result through the handler chain from getAutoBillHandlers. It registers
 * the bills in the snapshot holder's auto-bill context and can also turn them into write-off
 * objects added to the matching queue groups.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.BotpGenerator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AuotBillGenResult;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoBillWriteOffGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoGenBillObj;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.AbstractMergeSplitHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.IAutoBillHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.SplitByWriteOffQueueHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public abstract class AbstractNewWriteOffStrategy extends AbstractWriteOffStrategy {

	@Override
	public void batchExecute(SchemeContextConfig schemeContextConfig,
			List<WriteOffQueueGroup> allCandidateQueues) {
		WriteOffTypeConfig typeConfig = getTypeConfig();
		logger.info("核销类别【" + typeConfig.getName() + "】开始执行" + this.getClass().getSimpleName() + "核销策略逻辑。");

		List<WriteOffQueueGroup> allQueues = new ArrayList<WriteOffQueueGroup>(16);
		for (WriteOffQueueGroup queueGroup : allCandidateQueues) {
			List<IWriteOffQueue> candidateQueues = queueGroup.getCandidateQueues();
			// Groups that isCompleted reports as done are skipped and contribute no records.
			if (isCompleted(candidateQueues)) {
				continue;
			}
			// 1.匹配核销队列
			List<IWriteOffQueue> writeOffQueues = pickWriteOffObjects(schemeContextConfig, candidateQueues);
			// A group with no matched queues adds nothing to allQueues.
			if (CollectionUtils.isEmpty(writeOffQueues)) {
				continue;
			}
			// 2.记录分组处理
			List<WriteOffQueueGroup> writeOffQueueGroups = excuteRecordGroup(schemeContextConfig, writeOffQueues);
			// One input group can yield several record groups, one per list from wfRecordGroup.
			allQueues.addAll(writeOffQueueGroups);

		}

		// Returning here means no bills are generated and handleRecords is never called.
		if (allQueues.isEmpty()) {
			logger.info("核销类别【" + typeConfig.getName() + "】无满足条件的数据。");
			return;
		}

		// 3.生成单据
		if (typeConfig.isNeedGenerate()) {
			generateBill(allQueues);
		}

		// 4.核销关系记录
		List<WriteOffRecordMapper> records = new ArrayList<WriteOffRecordMapper>(16);
		for (WriteOffQueueGroup writeOffQueueGroup : allQueues) {
			// Exactly one record per record group, in the order of allQueues.
			WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueueGroup, schemeContextConfig);
			records.add(recordBill);
		}

		// 5.关系处理
		handleRecords(schemeContextConfig, records);
		logger.info("核销类别【" + typeConfig.getName() + "】结束执行核销策略逻辑。");
	}

	private List<WriteOffQueueGroup> excuteRecordGroup(SchemeContextConfig schemeContextConfig,
			List<IWriteOffQueue> writeOffQueues) {
		List<List<IWriteOffQueue>> wfRecordGroup = wfRecordGroup(schemeContextConfig, writeOffQueues);
		List<WriteOffQueueGroup> recordGroupedQueues = new ArrayList<WriteOffQueueGroup>(16);
		for (List<IWriteOffQueue> recordGrouped : wfRecordGroup) {
			// Record groups are created with a null group key, unlike the red groups built by the
			// executor.
			WriteOffQueueGroup recordGroupedQueue = new WriteOffQueueGroup(null);
			recordGroupedQueue.createFromList(recordGrouped);
			recordGroupedQueues.add(recordGroupedQueue);
		}
		return recordGroupedQueues;
	}

	private void generateBill(List<WriteOffQueueGroup> allQueues) {
		// 按核销单据实体分组核销对象
		Map<Long, List<WriteOffObjectBase>> wfBillIdToQueues = new HashMap<Long, List<WriteOffObjectBase>>(8);
		for (WriteOffQueueGroup writeOffQueueGroup : allQueues) {

			for (IWriteOffQueue writeOffQueue : writeOffQueueGroup.getCandidateQueues()) {
				// The first object's bill entity id keys the whole queue, so each queue is treated
				// as holding objects of one bill entity.
				if (writeOffQueue.isEmpty()) {
					continue;
				}

				List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
				Long wfBillEntityId = (Long) writeOffObjects.get(0).getWfBillEntity().getPkValue();
				// Objects with the same entity id are merged across all groups, so each entity
				// needs one generation call: two queues of entity 10 give one list of both queues'
				// objects.
				MapUtils.mapGetListValue(wfBillIdToQueues, wfBillEntityId).addAll(writeOffObjects);
			}
		}
		for (Map.Entry<Long, List<WriteOffObjectBase>> wfBllIdToQueue : wfBillIdToQueues.entrySet()) {
			Long wfBillEntityId = wfBllIdToQueue.getKey();
			WriteOffBillConfig writeOffBillConfig = getTypeConfig().getBillConfigsById(wfBillEntityId);
			List<BillBotpConfig> billBotpConfigs = writeOffBillConfig.getBillBotpConfigs();
			// An entity with no BOTP config generates no bills, and its objects are still
			// recorded.
			if (billBotpConfigs.isEmpty()) {
				continue;
			}
			// More than one BOTP config for an entity stops the whole batch.
			if (billBotpConfigs.size() != 1) {
				throw new KDBizException("botp config only support one!");
			}
			BillBotpConfig billBotpConfig = billBotpConfigs.get(0);

			List<WriteOffObjectBase> objs = wfBllIdToQueue.getValue();

			BotpGenerator generator = BotpGenerator.create(getTypeConfig(), billBotpConfig);
			AuotBillGenResult autoBillResult = generator.generateAutoWriteOffObjects(objs);

			// A failed generation throws with the generator's message, so no records are built for
			// any group.
			if (!autoBillResult.isSuccess()) {
				throw new KDBizException(autoBillResult.getFailMessage());
			}
			// Gets every group, not only this entity's; linking to source objects is resolved by
			// pk inside buildAutoBillWriteOffGroups.
			handleGenerateBills(allQueues, billBotpConfig, autoBillResult);
		}

	}

	private void handleGenerateBills(List<WriteOffQueueGroup> allQueues, BillBotpConfig billBotpConfig,
			AuotBillGenResult autoBillResult) {

		List<AutoBillWriteOffGroup> autoBillGroups = buildAutoBillWriteOffGroups(allQueues, billBotpConfig,
				autoBillResult);

		// 自动核销单据加入全局上下文，快照处理+记录到来源单据行
		List<DynamicObject> bills = AutoBillWriteOffGroup.getAutoBillObjs(autoBillGroups);
		// Bills are registered in the shared auto-bill context before anything else is done with
		// them.
		getSnapShootHolder().getAutoBillContext().addAutoBillObjs(bills);

		for (AutoBillWriteOffGroup queueGroup : autoBillGroups) {
			queueGroup.setAutoBillWBDetail();
		}

		// Without this flag the bills are only registered and linked; no new write-off objects
		// enter the queues.
		if (billBotpConfig.getNeedGenerate()) {
			// 生成为核销对象
			Map<Object, WriteOffObject> autoObjects = new HashMap<Object, WriteOffObject>(16);
			for (DynamicObject bill : bills) {
				List<WriteOffObject> autoWriteOffObjects = WriteOffGroupHelper
						.buildAutoWriteOffObjects(getTypeConfig(), billBotpConfig.getTgtBillConfig(), bill);
				for (WriteOffObject writeOffObject : autoWriteOffObjects) {
					// Keyed by write-off object pk so the generated bills or entries tracked in
					// each group can be matched to them below.
					autoObjects.put(writeOffObject.getWriteOffObjectPk(), writeOffObject);
				}
			}

			// 加入现有队列组
			for (AutoBillWriteOffGroup queueGroup : autoBillGroups) {
				List<WriteOffObject> autoWfObjs = new ArrayList<WriteOffObject>(16);
				for (AutoGenBillObj autoGenBillObj : queueGroup.getGenObjs()) {
					Object pkValue = autoGenBillObj.getObj().getPkValue();
					// Matches by the pk of the generated bill or entry object that the group
					// tracks.
					autoWfObjs.add(autoObjects.get(pkValue));
				}
				queueGroup.getQueueGroup().addAutoWriteOffQueue(autoWfObjs);

			}

		}

	}

	private List<AutoBillWriteOffGroup> buildAutoBillWriteOffGroups(List<WriteOffQueueGroup> allQueues,
			BillBotpConfig billBotpConfig, AuotBillGenResult autoBillResult) {

		// The convert rule supplies the target entry key and is also what getSrcLinkInfo and
		// merge/split handlers read.
		ConvertRuleElement cre = ConvertRuleCache.loadRule(billBotpConfig.getBotpRule());
		String targetEntryKey = cre.getLinkEntityPolicy().getTargetEntryKey();
		// 1.生成的单据与id映射，用于找到botp配置单据的实际id
		List<DynamicObject> bills = autoBillResult.getGenBills();
		Map<Object, DynamicObject> idToObjMap = new HashMap<Object, DynamicObject>(16);
		for (DynamicObject bill : bills) {
			idToObjMap.put(bill.getPkValue(), bill);
			// Entry pks go into the same map as bill pks, so a link target can be either: with
			// entry key set, a bill with 3 entries adds 4 keys.
			if (StringUtils.isNotEmpty(targetEntryKey)) {
				DynamicObjectCollection entires = bill.getDynamicObjectCollection(targetEntryKey);
				for (DynamicObject entry : entires) {
					idToObjMap.put(entry.getPkValue(), entry);
				}
			}
		}

		// 2.通过botplink确定生成单据与各来源行对应，并创建同源核销队列集合
		Map<Object, Set<Object>> srclinkInfo = BotpLinkHelper.getSrcLinkInfo(bills, cre);
		List<AutoBillWriteOffGroup> autoBillGroups = new ArrayList<AutoBillWriteOffGroup>(16);

		for (WriteOffQueueGroup queueGroup : allQueues) {

			// Every queue group gets an AutoBillWriteOffGroup even without links, so before the
			// handlers the list follows allQueues one to one.
			AutoBillWriteOffGroup autoBillGroup = new AutoBillWriteOffGroup(queueGroup, billBotpConfig, targetEntryKey);
			for (IWriteOffQueue queue : queueGroup.getCandidateQueues()) {

				for (WriteOffObjectBase wfObj : queue.peekAll()) {
					// Source objects without generated targets add nothing.
					Set<Object> targetIds = srclinkInfo.get(wfObj.getPkValue());
					if (targetIds == null) {
						continue;
					}
					for (Object targetId : targetIds) {
						DynamicObject genEntry = idToObjMap.get(targetId);
						autoBillGroup.addAutoBillObj(genEntry);
					}
				}
			}
			// 3.同源队列加入对应组
			autoBillGroups.add(autoBillGroup);
		}

		// 规则链处理

		try (TraceSpan trace = Tracer.create("AbstractNewWriteOffStrategy", "IAutoBillHandler")) {
			// Handlers are chained: each receives the previous handler's output list, and
			// merge/split handlers first receive the convert rule.
			for (IAutoBillHandler handler : getAutoBillHandlers()) {
				if (handler instanceof AbstractMergeSplitHandler) {
					((AbstractMergeSplitHandler) handler).setCre(cre);
				}
				autoBillGroups = handler.execute(autoBillGroups);
			}
		}
		return autoBillGroups;
	}

	protected List<IAutoBillHandler> getAutoBillHandlers() {
		List<IAutoBillHandler> handlers = new ArrayList<IAutoBillHandler>(3);
		// 不合并自动生成单据时，按核销队列拆分
		if (!getTypeConfig().isMergeAutoBill()) {
			handlers.add(new SplitByWriteOffQueueHandler());
		}
		return handlers;
	}
}
