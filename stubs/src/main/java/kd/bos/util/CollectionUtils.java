// Stand-in of the Cosmic host: kd.bos.util.CollectionUtils, collection helpers (those of commons-collections).
package kd.bos.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
