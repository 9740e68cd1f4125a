// Stand-in of the Cosmic host: kd.bos.form.MessageBoxResult, only what the write-off module calls.
package kd.bos.form;

public enum MessageBoxResult {
}
