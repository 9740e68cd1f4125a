// Stand-in of the Cosmic host: kd.bos.form.field.TextEdit, the edit control of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
