// Stand-in of the Cosmic host: kd.bos.entity.formula.CalcExprParser, evaluates an expression with the host's formula engine.
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;

public class CalcExprParser {

	public static Object getExpressionValue(String expression, ExpressionContext context, FunctionManage functionManage) {
		throw new UnsupportedOperationException("CalcExprParser.getExpressionValue");
	}

	/** Evaluates the expression over the parameter's active row. */
	public static Object getExpressionValue(ExpressionParameter parameter) {
		ExpressionContext context = (key, outValue) -> {
			Object value = parameter.getActiveRow().get(key);
			if (value == null) {
				return false;
			}
			outValue.set(value);
			return true;
		};
		return getExpressionValue(parameter.getExpression(), context, parameter.getFcunLib());
	}
}
