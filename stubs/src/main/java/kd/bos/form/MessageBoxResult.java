// Stand-in of the Cosmic host: kd.bos.form.MessageBoxResult, the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel
}
