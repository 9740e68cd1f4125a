// Stand-in of the Cosmic host: kd.bos.form.control.CodeEdit, a code editor control: the text it shows.
package kd.bos.form.control;

public class CodeEdit extends Control {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
