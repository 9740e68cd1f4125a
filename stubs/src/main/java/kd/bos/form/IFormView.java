// Stand-in of the Cosmic host: kd.bos.form.IFormView, only what the write-off module calls.
package kd.bos.form;

public interface IFormView {
}
