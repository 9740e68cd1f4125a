// Stand-in of the Cosmic host: kd.bos.entity.formula.CalcExprParser, evaluates an expression with the host's formula engine.
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;

public class CalcExprParser {

	public static Object getExpressionValue(String expression, ExpressionContext context, FunctionManage functionManage) {
		throw new UnsupportedOperationException("CalcExprParser.getExpressionValue");
	}
}
