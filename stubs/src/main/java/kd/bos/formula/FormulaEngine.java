// Stand-in of the Cosmic host: kd.bos.formula.FormulaEngine, runs formulas over named values (the stand-in's expression evaluator).
package kd.bos.formula;

import java.util.Map;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;

public class FormulaEngine {

	/** The variables the formula reads. */
	public static String[] extractVariables(String expression) {
		return kd.bos.stub.Expr.parse(expression).names().toArray(new String[0]);
	}

	public static Object execExcelFormula(String expression, Map<String, Object> params) {
		return kd.bos.stub.Expr.parse(expression).eval(params::get);
	}

	public static Object execExcelFormula(Expr expr, Map<String, Object> params) {
		return execExcelFormula(expr.getText(), params);
	}

	public static Object execExcelFormula(Expr expr, Map<String, Object> params, BOSUDFunction[] functions) {
		return execExcelFormula(expr.getText(), params);
	}
}
