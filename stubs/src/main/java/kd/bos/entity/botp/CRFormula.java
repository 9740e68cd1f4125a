// Stand-in of the Cosmic host: kd.bos.entity.botp.CRFormula, a formula of a conversion rule: its expression, description and translation.
package kd.bos.entity.botp;

public class CRFormula {

	private String expression;
	private String exprDesc;
	private String exprTran;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getExprDesc() {
		return exprDesc;
	}

	public void setExprDesc(String exprDesc) {
		this.exprDesc = exprDesc;
	}

	public String getExprTran() {
		return exprTran;
	}

	public void setExprTran(String exprTran) {
		this.exprTran = exprTran;
	}

	private java.util.Map<String, String> localeExprTran = new java.util.HashMap<>();

	/** The expression over field names, by language. */
	public java.util.Map<String, String> getLocaleExprTran() {
		return localeExprTran;
	}

	public void setLocaleExprTran(java.util.Map<String, String> localeExprTran) {
		this.localeExprTran = localeExprTran;
	}
}
