// Stand-in of the Cosmic host: kd.bos.entity.plugin.support.util.CollectionUtils, collection helpers (those of commons-collections).
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
