/*
 * Decides whether a purchase inbound bill takes part in flow write-off by checking whether its
 * bill type id is in a set of ids read from the write-off parameter entity. The set is loaded
 * lazily on first use and cached on the instance, so each instance reads the parameters only once.
 * Each check still runs one query for the bill's type.
 */
package kd.mpscmm.mscommon.writeoff.business.config.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自动核销参数服务：采购退料（采购入库红字）只有单据类型为“自动核销”或“回写单据”时才参与流程核销。
 * 单据类型取自核销参数（msmod_wf_dbparam）中键为 autoverifybilltype（自动核销）、redbackbilltype（回写单据）的参数值（单据类型id）。
 */
public class AutoVerifyParamService {

	/**
	 * 采购入库单
	 */
	private static final String PURIN_BILL = "im_purinbill";

	/**
	 * 自动核销或回写单据的单据类型id
	 */
	private Set<Long> autoVerifyBillTypes;

	/**
	 * 单据的单据类型是否为自动核销或回写单据类型
	 * @param bill 采购入库单（含id）
	 */
	public boolean getAutoVerifyOrRedBill(DynamicObject bill) {
		// The bill's type is always re-read by id from the purchase inbound entity; any other
		// field of the passed object is ignored.
		DynamicObject billTypeRow = QueryServiceHelper.queryOne(PURIN_BILL, "billtype",
				new QFilter("id", "=", bill.get("id")).toArray());
		// A bill that cannot be found is treated as not qualifying.
		if (billTypeRow == null) {
			return false;
		}
		return getAutoVerifyBillTypes().contains(billTypeRow.getLong("billtype"));
	}

	private Set<Long> getAutoVerifyBillTypes() {
		// Loaded once per instance; parameter changes made later are not seen until a new instance
		// is created.
		if (autoVerifyBillTypes == null) {
			autoVerifyBillTypes = new HashSet<>(8);
			// Both parameter keys are read in one query and their values merged into one set.
			QFilter filter = new QFilter("key", "in", new String[] { "autoverifybilltype", "redbackbilltype" });
			DynamicObjectCollection params = QueryServiceHelper.query("msmod_wf_dbparam", "value", filter.toArray());
			for (DynamicObject param : params) {
				String value = param.getString("value");
				// Blank values are skipped and others trimmed before parsing, e.g. " 123 " becomes
				// 123; a non-numeric value makes Long.valueOf throw NumberFormatException.
				if (value != null && !value.trim().isEmpty()) {
					autoVerifyBillTypes.add(Long.valueOf(value.trim()));
				}
			}
		}
		return autoVerifyBillTypes;
	}
}
