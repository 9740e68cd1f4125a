// Stand-in of the Cosmic host: kd.bos.servicehelper.MetadataServiceHelper, the metadata of an entity.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entity) {
		return EntityMetadataCache.getDataEntityType(entity);
	}
}
