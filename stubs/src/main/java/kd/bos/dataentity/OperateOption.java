// Stand-in of the Cosmic host: kd.bos.dataentity.OperateOption, only what the write-off module calls.
package kd.bos.dataentity;

public class OperateOption {
}
