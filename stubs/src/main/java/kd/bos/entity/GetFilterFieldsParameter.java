// Stand-in of the Cosmic host: kd.bos.entity.GetFilterFieldsParameter, which fields of an entity a filter grid offers.
package kd.bos.entity;

/**
 * getFilterFields here reads only the entity type and onlyMainEntityField. The product-mode and
 * flex-field flags are kept but change nothing.
 */
public class GetFilterFieldsParameter {

	private final MainEntityType entityType;
	private boolean bCompatibleProductMode = true;
	private boolean onlyMainEntityField;
	private boolean needFlexField = true;

	public GetFilterFieldsParameter(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public boolean isbCompatibleProductMode() {
		return bCompatibleProductMode;
	}

	public void setbCompatibleProductMode(boolean bCompatibleProductMode) {
		this.bCompatibleProductMode = bCompatibleProductMode;
	}

	public boolean isOnlyMainEntityField() {
		return onlyMainEntityField;
	}

	public void setOnlyMainEntityField(boolean onlyMainEntityField) {
		this.onlyMainEntityField = onlyMainEntityField;
	}

	public boolean isNeedFlexField() {
		return needFlexField;
	}

	public void setNeedFlexField(boolean needFlexField) {
		this.needFlexField = needFlexField;
	}
}
