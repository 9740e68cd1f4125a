/*
 * Collects the generated bills of one bill type for deletion: the constructor fixes the bill type
 * and write-off type and records the first bill, and add records further ones.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.HashSet;
import java.util.Set;

/**
 * 删除生成单据配置：同一单据类型下需要删除的自动生成单据
 */
public class AutoBillConf {

	/**
	 * 自动生成单据标识
	 */
	private String billType;

	/**
	 * 核销类别id
	 */
	private Long wfTypeId;

	/**
	 * 自动生成单据id
	 */
	private Set<Long> id = new HashSet<>(16);

	/**
	 * 自动生成单据编号
	 */
	private Set<String> billNo = new HashSet<>(16);

	public AutoBillConf(String billType, Long id, Long wfTypeId, String billNo) {
		this.billType = billType;
		this.wfTypeId = wfTypeId;
		// The first id and number go through add, so they land in the same sets as later ones.
		add(id, billNo);
	}

	/**
	 * 添加同类型的自动生成单据
	 */
	public void add(Long id, String billNo) {
		// Ids and numbers are kept in separate sets, so a repeated value is stored once and the
		// two sets may end up different sizes.
		this.id.add(id);
		this.billNo.add(billNo);
	}

	public String getBillType() {
		return billType;
	}

	public Set<Long> getId() {
		return id;
	}

	public Long getWfTypeId() {
		return wfTypeId;
	}
}
