// Stand-in of the Cosmic host: kd.bos.entity.ExtendedDataEntitySet, the target bills of a conversion, with their rows by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

	private final Map<String, List<ExtendedDataEntity>> byEntityKey = new HashMap<>();

	public void add(String entityKey, ExtendedDataEntity dataEntity) {
		byEntityKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
	}

	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		return byEntityKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
	}
}
