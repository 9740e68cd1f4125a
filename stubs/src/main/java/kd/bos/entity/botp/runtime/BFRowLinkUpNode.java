// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.BFRowLinkUpNode, only what the write-off module calls.
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.LinkedHashMap;

public class BFRowLinkUpNode {

	private BFRowId rowId;

	private Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The source (upstream) rows of this row. */
	public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		return sNodes;
	}
}
