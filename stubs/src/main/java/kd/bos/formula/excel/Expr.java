// Stand-in of the Cosmic host: kd.bos.formula.excel.Expr, a parsed excel-style formula.
package kd.bos.formula.excel;

public class Expr {

	private final String text;

	Expr(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
