// Stand-in of the Cosmic host: kd.bos.formula.FormulaEngine, parses and runs formulas.
package kd.bos.formula;

import java.util.Map;

public class FormulaEngine {

	public static String[] extractVariables(String expression) {
		throw new UnsupportedOperationException("FormulaEngine.extractVariables");
	}

	public static Object execExcelFormula(String expression, Map<String, Object> params) {
		throw new UnsupportedOperationException("FormulaEngine.execExcelFormula");
	}
}
