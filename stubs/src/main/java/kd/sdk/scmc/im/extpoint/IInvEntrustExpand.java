// Stand-in of the SCMC inventory SDK: kd.sdk.scmc.im.extpoint.IInvEntrustExpand, the extension point (SCMC_IM_INV_ENTRUST) for sales out bills made from consignment sales.
package kd.sdk.scmc.im.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInvEntrustExpand {

	/** Extra fields of the consignment sales bill (sm_salesagency) to query. */
	String[] selectSaleAgencyField();

	/** Fills the sales out bill's head from the consignment sales entry's values. */
	void fillSaloutBillHeadField(DynamicObject saloutBill, Map<String, Object> entrustEntry);

	/** Fills the sales out bill's entry from the consignment sales entry's values. */
	void fillSaloutBillEntryField(DynamicObject saloutBillEntry, Map<String, Object> entrustEntry);
}
