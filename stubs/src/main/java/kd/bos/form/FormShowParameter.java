// Stand-in of the Cosmic host: kd.bos.form.FormShowParameter, only what the write-off module calls.
package kd.bos.form;

public class FormShowParameter {
}
