// Stand-in of the Cosmic host: kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection, the fields of a type, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	@Override
	public boolean add(IDataEntityProperty prop) {
		byName.put(prop.getName(), prop);
		return super.add(prop);
	}

	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(name);
	}

	public boolean containsKey(String name) {
		return byName.containsKey(name);
	}
}
