/*
 * Holds one component line of an outsourcing order: material id, quantity ratio, upper and lower
 * base-quantity limits, deleted base quantity and a row close status. The values are only stored
 * and returned, with no checks or arithmetic. The BigDecimal fields and the status keep whatever
 * the constructor or setters receive, null included.
 */
package kd.mpscmm.mscommon.writeoff.common.model;

import java.math.BigDecimal;

/**
 * @description 委外订单组件清单信息
 */
public class PurOmOrderSubListInfo {
	/** 物料 */
	private long matId;
	/** 用量比例 */
	private BigDecimal qtyRatio;
	/** 基本数量上限 */
	private BigDecimal baseQtyUp;
	/** 基本数量下限 */
	private BigDecimal baseQtyDown;
	/** 删除基本数量 */
	private BigDecimal delBaseQty;
	/** 行关闭状态 */
	private String rowCloseStatus;

	/**
	 * All six values must be supplied at construction; afterwards the setters can change any of
	 * them one by one.
	 */
	public PurOmOrderSubListInfo(long matId, BigDecimal qtyRatio, BigDecimal baseQtyUp, BigDecimal baseQtyDown,
			BigDecimal delBaseQty, String rowCloseStatus) {
		super();
		this.matId = matId;
		this.qtyRatio = qtyRatio;
		this.baseQtyUp = baseQtyUp;
		this.baseQtyDown = baseQtyDown;
		this.delBaseQty = delBaseQty;
		this.rowCloseStatus = rowCloseStatus;
	}

	/**
	 * matId is a primitive long, so unlike the other fields it is never null.
	 */
	public long getMatId() {
		return matId;
	}

	public void setMatId(long matId) {
		this.matId = matId;
	}

	public BigDecimal getQtyRatio() {
		return qtyRatio;
	}

	public void setQtyRatio(BigDecimal qtyRatio) {
		this.qtyRatio = qtyRatio;
	}

	public BigDecimal getBaseQtyUp() {
		return baseQtyUp;
	}

	public void setBaseQtyUp(BigDecimal baseQtyUp) {
		this.baseQtyUp = baseQtyUp;
	}

	public BigDecimal getBaseQtyDown() {
		return baseQtyDown;
	}

	public void setBaseQtyDown(BigDecimal baseQtyDown) {
		this.baseQtyDown = baseQtyDown;
	}

	public String getRowCloseStatus() {
		return rowCloseStatus;
	}

	public void setRowCloseStatus(String rowCloseStatus) {
		this.rowCloseStatus = rowCloseStatus;
	}

	public BigDecimal getDelBaseQty() {
		return delBaseQty;
	}

	public void setDelBaseQty(BigDecimal delBaseQty) {
		this.delBaseQty = delBaseQty;
	}
}
