// Stand-in of the Cosmic host: kd.bos.form.field.CheckBoxEdit, the edit control of a check box field.
package kd.bos.form.field;

public class CheckBoxEdit extends FieldEdit {
}
