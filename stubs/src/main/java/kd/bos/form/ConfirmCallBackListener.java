// Stand-in of the Cosmic host: kd.bos.form.ConfirmCallBackListener, only what the write-off module calls.
package kd.bos.form;

public class ConfirmCallBackListener {
}
