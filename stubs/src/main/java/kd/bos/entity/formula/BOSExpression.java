// Stand-in of the Cosmic host: kd.bos.entity.formula.BOSExpression, an expression over field keys: its text and the variables it reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOSExpression {

	private static final Pattern TOKEN = Pattern.compile("'[^']*'|\"[^\"]*\"|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");
	private static final Set<String> WORDS = new java.util.HashSet<>(java.util.Arrays.asList(
			"and", "or", "not", "null", "true", "false", "is", "in", "like", "AND", "OR", "NOT", "NULL", "TRUE", "FALSE"));

	private final String expression;

	public BOSExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	/** The field keys the expression reads (names not called as functions). */
	public Set<String> getVars() {
		Set<String> vars = new LinkedHashSet<>();
		if (expression == null) {
			return vars;
		}
		Matcher m = TOKEN.matcher(expression);
		while (m.find()) {
			if (m.group(1) != null && m.group(2) == null && !WORDS.contains(m.group(1))) {
				vars.add(m.group(1));
			}
		}
		return vars;
	}

	/** The expression parsed as a formula. */
	public kd.bos.formula.excel.Expr getExpr() {
		return kd.bos.formula.excel.ExprParser.parse(expression);
	}

	/** The functions the expression calls. */
	public Set<String> getFuncs() {
		Set<String> funcs = new LinkedHashSet<>();
		if (expression == null) {
			return funcs;
		}
		Matcher m = TOKEN.matcher(expression);
		while (m.find()) {
			if (m.group(1) != null && m.group(2) != null) {
				funcs.add(m.group(1));
			}
		}
		return funcs;
	}
}
