// Stand-in of the Cosmic host: kd.bos.entity.datamodel.events.PropertyChangedArgs, a field whose value the user changed.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

	private final IDataEntityProperty property;
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
		this.property = property;
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
