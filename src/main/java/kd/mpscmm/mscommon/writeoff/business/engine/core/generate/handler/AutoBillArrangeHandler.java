/*
 * Reorders the entries of every group in place so that entries of the same parent bill sit
 * together, first by the parent bill's id and then by the entry's seq; the same list is returned.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoBillWriteOffGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoGenBillObj;

/**
 * 
 * <p>
 * 目标单据分录顺序整理
 */
public class AutoBillArrangeHandler implements IAutoBillHandler {
	@Override
	public List<AutoBillWriteOffGroup> execute(List<AutoBillWriteOffGroup> genBill) {
		for (AutoBillWriteOffGroup autoBillWriteOffGroup : genBill) {
			autoBillWriteOffGroup.getGenObjs().sort(new Comparator<AutoGenBillObj>() {
				@Override
				public int compare(AutoGenBillObj o1,AutoGenBillObj o2) {
					DynamicObject entryObj1 = o1.getObj();
					DynamicObject entryObj2 = o2.getObj();
					// Each entry must have a parent bill, since its id is read with no null check.
					// Example: (bill 7, seq 2), (bill 3, seq 5), (bill 7, seq 1) sorts to (3,5),
					// (7,1), (7,2).
					DynamicObject bill1 = (DynamicObject) entryObj1.getParent();
					DynamicObject bill2 = (DynamicObject) entryObj2.getParent();
					int billNoCompare = Long.compare(bill1.getLong("id"), bill2.getLong("id"));
					if (billNoCompare == 0) {
						int seqCompare = Integer.compare(entryObj1.getInt("seq"), entryObj2.getInt("seq"));
						return seqCompare;
					}
					return billNoCompare;
				}
			});
		}
		return genBill;
	}

}
