// Stand-in of the Cosmic host: kd.bos.entity.plugin.AbstractOperationServicePlugIn, only what the write-off module calls.
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
