// Stand-in of the Cosmic host: kd.bos.dataentity.metadata.IDataEntityType, the type of a data row.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

	String getName();

	String getAlias();

	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	IDataEntityType getParent();

	LocaleString getDisplayName();

	String getDBRouteKey();
}
