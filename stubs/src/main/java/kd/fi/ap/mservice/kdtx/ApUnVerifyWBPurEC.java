// Stand-in of Accounts Payable (fi.ap): ApUnVerifyWBPurEC, the KDTX service that takes a purchase write-off back from the purchase-in bills and the payables.
package kd.fi.ap.mservice.kdtx;

import java.math.BigDecimal;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;

/** The reverse of {@link ApVerifyWBPurEC}: the quantities of the rows go back to unverified. */
public class ApUnVerifyWBPurEC {

	public void execute(Param param) {
		ApVerifyWBPurEC.writeBack((CommonParam) param, BigDecimal.ONE.negate());
	}
}
