// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.TableDefine, only what the write-off module calls.
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private Long tableId;

	public TableDefine(Long tableId) {
		this.tableId = tableId;
	}

	public Long getTableId() {
		return tableId;
	}
}
