// Stand-in of the Cosmic host: kd.bos.entity.plugin.args.EndOperationTransactionArgs, only what the write-off module calls.
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
