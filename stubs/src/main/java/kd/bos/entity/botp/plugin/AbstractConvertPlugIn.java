// Stand-in of the Cosmic host: kd.bos.entity.botp.plugin.AbstractConvertPlugIn, only what the write-off module calls.
package kd.bos.entity.botp.plugin;

public class AbstractConvertPlugIn {
}
