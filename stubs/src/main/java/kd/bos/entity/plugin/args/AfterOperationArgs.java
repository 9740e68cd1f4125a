// Stand-in of the Cosmic host: kd.bos.entity.plugin.args.AfterOperationArgs, only what the write-off module calls.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
