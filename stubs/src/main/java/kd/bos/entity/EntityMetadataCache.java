// Stand-in of the Cosmic host: kd.bos.entity.EntityMetadataCache, the metadata of entities read from metadata/<number>.json.
package kd.bos.entity;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entity) {
		return kd.bos.stub.MetadataLoader.getType(entity);
	}
}
