// Stand-in of the Cosmic host: kd.bos.formula.FormulaEngine, parses and runs formulas.
package kd.bos.formula;

public class FormulaEngine {

	public static String[] extractVariables(String expression) {
		throw new UnsupportedOperationException("FormulaEngine.extractVariables");
	}
}
