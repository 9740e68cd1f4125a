// Stand-in of the Cosmic host: kd.bos.form.MessageBoxOptions, only what the write-off module calls.
package kd.bos.form;

public enum MessageBoxOptions {
}
