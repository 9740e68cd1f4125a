/*
 * Holds one write-off row whose verified quantity exceeded the bill quantity: group key, row id,
 * write-off id and both quantities. buildKey joins them into a "#"-separated key, and toString
 * renders a localized message.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 
 * 核销数量超出过滤结果
 *
 */
public class WriteOffOverCheckResult {

	private String groupNo;
	
	private String entity;
	
	private String wfField;
	
	private Long id;
	
	private Long wfid;
	
	private BigDecimal qty;
	
	private BigDecimal verifyqty;
	
	
	
	public WriteOffOverCheckResult(String groupNo, Long id, Long wfid, BigDecimal qty, BigDecimal verifyqty) {
		this.groupNo = groupNo;
		this.id = id;
		this.wfid = wfid;
		this.qty = qty;
		this.verifyqty = verifyqty;
		// groupNo is split on "#" as entity then field: "bill#qty" gives entity "bill" and wfField
		// "qty". A null groupNo leaves both null.
		if(groupNo != null) {
			String[] groupInfoArrays = groupNo.split("#");
			this.entity = groupInfoArrays[0];
			this.wfField = groupInfoArrays[1];
		}
		
	}



	public String buildKey() {
		// The last part is |qty| − |verifyqty|: qty −5 and verifyqty 3 give 2. Both quantities
		// must be non-null.
		return groupNo+"#"+id+"#"+wfid+"#"+qty+"#"+verifyqty+"#"+qty.abs().subtract(verifyqty.abs());
	}
	
	
	
	@Override
	public String toString() {
		return ResManager.loadKDString("单据实体{0}的核销对象id{1}，本次核销数量为{2}，单据字段{3}的数量为{4}", "WriteOffOverCheckResultToString", "mpscmm-mscommon-writeoff",
				new Object[] { entity, id, verifyqty, wfField, qty });
	}


}
