// Stand-in of the Cosmic host: kd.bos.entity.formula.BOSExpressionContext, gives an expression the values of one row.
package kd.bos.entity.formula;

public class BOSExpressionContext implements ExpressionContext {

	private final RowDataModel rowDataModel;

	public BOSExpressionContext(RowDataModel rowDataModel) {
		this.rowDataModel = rowDataModel;
	}

	@Override
	public Boolean tryGetValue(String key, OutValue<Object> outValue) {
		if (rowDataModel == null) {
			return Boolean.FALSE;
		}
		outValue.set(rowDataModel.getValue(key));
		return Boolean.TRUE;
	}
}
