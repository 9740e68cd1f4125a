// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.TableDefine, only what the write-off module calls.
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private Long tableId;

	private String entityNumber;

	public TableDefine(Long tableId) {
		this.tableId = tableId;
	}

	public TableDefine(Long tableId, String entityNumber) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
