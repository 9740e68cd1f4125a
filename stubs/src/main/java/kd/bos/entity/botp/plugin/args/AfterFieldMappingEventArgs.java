// Stand-in of the Cosmic host: kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs, only what the write-off module calls.
package kd.bos.entity.botp.plugin.args;

public class AfterFieldMappingEventArgs {
}
