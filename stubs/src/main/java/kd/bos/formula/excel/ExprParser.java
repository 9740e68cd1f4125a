// Stand-in of the Cosmic host: kd.bos.formula.excel.ExprParser, parses an excel-style formula.
package kd.bos.formula.excel;

public class ExprParser {

	public static Expr parse(String formula) {
		return new Expr(formula);
	}
}
