// Stand-in of the Cosmic host: kd.bos.entity.plugin.PreparePropertysEventArgs, only what the write-off module calls.
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
