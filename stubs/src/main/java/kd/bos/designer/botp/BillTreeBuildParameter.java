// Stand-in of the Cosmic host: kd.bos.designer.botp.BillTreeBuildParameter, the options of a field tree build.
package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

	private final MainEntityType entityType;
	private boolean onlyPhysicsField = true;
	private final Set<String> selectedEntity = new HashSet<>();
	/** Options the designer's dialogs set; the field trees here take their defaults. */
	private boolean includePKField;
	private IDataEntityProperty matchedProperty;
	private Class<?> matchedClassType;
	private boolean dynamicText;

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

	public MainEntityType getMainType() {
		return entityType;
	}

	/** The tree also shows the primary key of the header and entries. */
	public boolean isIncludePKField() {
		return includePKField;
	}

	/** Only fields like this one are shown (null: all). */
	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	/** Only fields of this property class are shown (null: all). */
	public Class<?> getMatchedClassType() {
		return matchedClassType;
	}

	/** The nodes' texts are multi-line dynamic texts. */
	public boolean isDynamicText() {
		return dynamicText;
	}
}
