// Stand-in of the Cosmic host: kd.bos.form.control.Control, only what the write-off module calls.
package kd.bos.form.control;

public class Control {
}
