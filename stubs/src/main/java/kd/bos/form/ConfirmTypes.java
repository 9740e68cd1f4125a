// Stand-in of the Cosmic host: kd.bos.form.ConfirmTypes, the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Save, Delete
}
