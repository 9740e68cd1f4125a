// Stand-in of the Cosmic host: kd.bos.form.StyleCss, how and where a form opens.
package kd.bos.form;

public class StyleCss {

	private ShowType showType;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
