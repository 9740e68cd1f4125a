// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.BFRowId, the id of a bill row in a BOTP link (main table, table, bill, entry).
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

	private Long mainTableId;

	private Long tableId;

	private Long billId;

	private Long entryId;

	public BFRowId(Long mainTableId, Long tableId, Long billId, Long entryId) {
		this.mainTableId = mainTableId;
		this.tableId = tableId;
		this.billId = billId;
		this.entryId = entryId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BFRowId)) {
			return false;
		}
		BFRowId other = (BFRowId) o;
		return Objects.equals(tableId, other.tableId) && Objects.equals(billId, other.billId)
				&& Objects.equals(entryId, other.entryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableId, billId, entryId);
	}
}
