// Stand-in of the Cosmic host: kd.bos.entity.formula.ExpressionContext, gives an expression the values of the variables it reads.
package kd.bos.entity.formula;

public interface ExpressionContext {

	/** Puts the value of the variable into outValue; false when the context has no such variable. */
	Boolean tryGetValue(String key, OutValue<Object> outValue);
}
