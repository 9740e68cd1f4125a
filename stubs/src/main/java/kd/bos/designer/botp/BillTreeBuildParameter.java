// Stand-in of the Cosmic host: kd.bos.designer.botp.BillTreeBuildParameter, the options of a field tree build.
package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Set;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

	private final MainEntityType entityType;
	private boolean onlyPhysicsField = true;
	private final Set<String> selectedEntity = new HashSet<>();

	public BillTreeBuildParameter(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public boolean isOnlyPhysicsField() {
		return onlyPhysicsField;
	}

	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
		this.onlyPhysicsField = onlyPhysicsField;
	}

	/** The header and entries the tree shows; empty for all of them. */
	public Set<String> getSelectedEntity() {
		return selectedEntity;
	}
}
