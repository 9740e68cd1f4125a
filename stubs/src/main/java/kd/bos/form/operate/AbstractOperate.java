// Stand-in of the Cosmic host: kd.bos.form.operate.AbstractOperate, only what the write-off module calls.
package kd.bos.form.operate;

public class AbstractOperate {
}
