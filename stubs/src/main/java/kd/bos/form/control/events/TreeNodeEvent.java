// Stand-in of the Cosmic host: kd.bos.form.control.events.TreeNodeEvent, a node of a tree view clicked: its id and its parent's.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object parentNodeId;
	private final Object nodeId;

	public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
		super(source);
		this.parentNodeId = parentNodeId;
		this.nodeId = nodeId;
	}

	public Object getParentNodeId() {
		return parentNodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}
}
