// Stand-in of the Cosmic host: kd.bos.context.KdtxRequestContext, only what the write-off module calls.
package kd.bos.context;

public class KdtxRequestContext {
}
