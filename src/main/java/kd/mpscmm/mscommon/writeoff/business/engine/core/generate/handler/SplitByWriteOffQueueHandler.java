/*
 * Splits generated write-off groups into target bills by parent head, cloning any entry seen more
 * than once so that each bill holds its own copy. canMergeOrSplit stores the target entry key that
 * doExeucte and exeucteSplit later use, so it must run first, as execute ensures. doExeucte
 * gathers entries per head, and exeucteSplit empties each head's entry collection, then builds
 * each bill and sets its head id and bill number.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoBillWriteOffGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoGenBillObj;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.BillMergeSplitEntity;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

public class SplitByWriteOffQueueHandler extends AbstractMergeSplitHandler {

	private static final Log log = LogFactory.getLog(SplitByWriteOffQueueHandler.class);

	private String botptgtEntryKey;

	@Override
	protected boolean canMergeOrSplit(List<AutoBillWriteOffGroup> genBill) {
		// 获取行级关联关系
		this.botptgtEntryKey = getConvertRuleElement().getLinkEntityPolicy().getTargetEntryKey();
		if (StringUtils.isEmpty(botptgtEntryKey)) {
			log.info("转换规则未配置关联关系，无法进行自动生成拆分。");
			return false;
		}
		return true;
	}

	@Override
	protected List<AutoBillWriteOffGroup> doExeucte(List<AutoBillWriteOffGroup> genBills) {
		log.info("自动生成单分组数：" + genBills.size());
		List<BillMergeSplitEntity> mses = new ArrayList<>(genBills.size());

		// 处理数据，按照队列生成分录集合
		Set<Object> usedEntryIds = new HashSet<>(16);
		for (AutoBillWriteOffGroup autoBillWriteOffGroup : genBills) {
			// Rebuilt per group, so a head seen in two groups gets two entities that share one
			// head object; head keys must be Long.
			Map<Long, BillMergeSplitEntity> billMesMap = new HashMap<>(16);// <单据头id，分组拆分对象内存>
			List<AutoGenBillObj> cloneObjs = new ArrayList<>(16);// 新克隆的分录
			List<AutoGenBillObj> genObjs = autoBillWriteOffGroup.getGenObjs();// 当前组单据分录
			Iterator<AutoGenBillObj> iterator = genObjs.iterator();// 迭代器
			while (iterator.hasNext()) {
				// 同一BillMergeSplitEntity为同一目标单单据（即单头id相同),一组对象必然重复使用
				AutoGenBillObj autoGenBillObj = iterator.next();
				DynamicObject entryObj = autoGenBillObj.getObj();// 当前组分录
				DynamicObject billHead = (DynamicObject) entryObj.getParent();
				BillMergeSplitEntity mse = billMesMap.get(billHead.getPkValue());
				if (mse == null) {
					mse = new BillMergeSplitEntity(botptgtEntryKey);
					billMesMap.put((Long) billHead.getPkValue(), mse);
				}
				if (billHead != null && mse.getHeadObjRef() == null) {
					mse.setHeadObjRef(billHead);// 同id单头的仅第一次放入
				}

				Object entryId = entryObj.getPkValue();
				// The used-id set spans all groups. Example: group A holds e1 and e2 of head H,
				// and group B holds e2 again; in B, e2 is cloned, the original is removed, and the
				// clone is appended only after the loop, since adding during iteration would break
				// the iterator.
				if (usedEntryIds.contains(entryId)) {
					entryObj = (DynamicObject) OrmUtils.clone(entryObj, false, true);
					cloneObjs.add(new AutoGenBillObj(entryObj));
					iterator.remove();
				} else {
					usedEntryIds.add(entryId);
				}
				mse.addEntryObj(entryObj);
			}
			genObjs.addAll(cloneObjs);
			mses.addAll(billMesMap.values());
		}
		log.info("自动生成单拆分单据数：" + mses.size());
		exeucteSplit(mses);
		return genBills;
	}

	/**
	 * @param mses
	 */
	private void exeucteSplit(List<BillMergeSplitEntity> mses) {
		// Clearing runs as a pass of its own, so no bill is built until every shared head has been
		// emptied.
		for (BillMergeSplitEntity mse : mses) {
			// 清空对象集合
			mse.getHeadObjRef().getDynamicObjectCollection(botptgtEntryKey).clear();
		}
		for (BillMergeSplitEntity mse : mses) {
			DynamicObject billObj = mse.createDynamicObject();
			DynamicObjectUtil.setHeadId(billObj);
			DynamicObjectUtil.setBillNo(billObj);
		}
	}
}
