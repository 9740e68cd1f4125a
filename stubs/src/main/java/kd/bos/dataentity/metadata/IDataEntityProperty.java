// Stand-in of the Cosmic host: kd.bos.dataentity.metadata.IDataEntityProperty, a field of a data row's type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	String getName();

	String getAlias();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	String getTableGroup();

	Object getValue(Object dataEntity);

	default Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}
}
