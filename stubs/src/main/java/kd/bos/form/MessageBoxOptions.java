// Stand-in of the Cosmic host: kd.bos.form.MessageBoxOptions, the buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
	None, OK, OKCancel, YesNo
}
