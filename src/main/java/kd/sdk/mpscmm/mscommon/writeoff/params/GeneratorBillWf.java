/*
 * Keeps a list of AutoBill groups and offers views across all of them: the combined bills and
 * their primary keys. It also offers a reload that replaces each group's bills with copies loaded
 * again by primary key.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;

@Deprecated
public class GeneratorBillWf {

	private List<AutoBill> autoBillList = new ArrayList<>();

	public void add(AutoBill autoBill) {
		this.autoBillList.add(autoBill);
	}

	public List<AutoBill> getAutoBillList() {
		return autoBillList;
	}

	/**
	 * 刷新对象
	 * 删除、更新都需要刷新对象
	 *
	 * @param billPkValue 未使用，单据按主键重新加载
	 */
	public void autoBillListRefresh(Map<Long, DynamicObject> billPkValue) {
		for (AutoBill autoBill : this.autoBillList) {
			List<DynamicObject> localAutoBill = autoBill.getAutoBill();
			List<Long> pks = autoBill.getAutoBillPk();
			// Groups with no bills are skipped, which also avoids reading the first element of an
			// empty list.
			if (pks.size() > 0) {
				// Every bill in a group is loaded with the type of the first bill, so a group must
				// hold bills of a single type.
				DynamicObjectType dynamicObjectType = localAutoBill.get(0).getDynamicObjectType();
				DynamicObject[] result = BusinessDataServiceHelper.load(pks.toArray(), dynamicObjectType);
				// The group's list is replaced by the loaded array, wrapped as a fixed-size list.
				autoBill.setAutoBill(Arrays.asList(result));
			}
		}
	}

	public List<DynamicObject> getAutoDynamic() {
		List<DynamicObject> result = new ArrayList<>(16);
		for (AutoBill autoBill : this.autoBillList) {
			result.addAll(autoBill.getAutoBill());
		}
		return result;
	}

	public List<Object> getAutoDynamicPk() {
		List<Object> result = new ArrayList<>(16);
		for (AutoBill autoBill : this.autoBillList) {
			List<DynamicObject> bills = autoBill.getAutoBill();
			// Unlike getAutoDynamic, this method skips groups whose bill list is empty.
			if (CollectionUtils.isNotEmpty(bills)) {
				List<Object> idCollection = bills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
				result.addAll(idCollection);
			}
		}
		return result;
	}
}
