// Stand-in of the Cosmic host: kd.bos.entity.formula.CalcExprParser, evaluates an expression over the values a context gives (the stand-in's expression evaluator).
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;
import kd.bos.stub.Expr;

public class CalcExprParser {

	public static Object getExpressionValue(String expression, ExpressionContext context, FunctionManage functionManage) {
		return Expr.parse(expression).eval(name -> {
			OutValue<Object> value = new OutValue<>();
			return Boolean.TRUE.equals(context.tryGetValue(name, value)) ? value.get() : null;
		});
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
