// Stand-in of Accounts Receivable (fi.ar): ArUnVerifyWBSalEC, the KDTX service that takes a sales write-off back from the sales out-bills.
package kd.fi.ar.mservice.kdtx;

import java.math.BigDecimal;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;

/** The reverse of {@link ArVerifyWBSalEC}: the quantities of the rows go back to unverified. */
public class ArUnVerifyWBSalEC {

	public void execute(Param param) {
		ArVerifyWBSalEC.writeBack((CommonParam) param, BigDecimal.ONE.negate());
	}
}
