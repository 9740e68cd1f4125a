// Stand-in of the Cosmic host: kd.bos.orm.util.CollectionUtils, collection helpers (those of commons-collections).
package kd.bos.orm.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
