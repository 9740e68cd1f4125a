// Stand-in of the Cosmic host: kd.bos.entity.function.BOSUDFunction, a user-defined function an expression may call.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {

	/** The function bound to the values of one evaluation. */
	BOSUDFunction getInstance(ExpressionContext context);
}
