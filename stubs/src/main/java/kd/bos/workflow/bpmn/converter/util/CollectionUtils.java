// Stand-in of the Cosmic host: kd.bos.workflow.bpmn.converter.util.CollectionUtils, collection helpers (those of commons-collections).
package kd.bos.workflow.bpmn.converter.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
