// Stand-in of the Cosmic host: kd.bos.form.ShowType, only what the write-off module calls.
package kd.bos.form;

public enum ShowType {
}
