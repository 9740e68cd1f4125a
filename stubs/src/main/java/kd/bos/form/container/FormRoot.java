// Stand-in of the Cosmic host: kd.bos.form.container.FormRoot, the root container of a form's controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}
