// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.BFRowLinkDownNode, only what the write-off module calls.
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.LinkedHashMap;

public class BFRowLinkDownNode {

	private BFRowId rowId;

	private Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

	public BFRowLinkDownNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The target (downstream) rows of this row. */
	public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
		return tNodes;
	}
}
