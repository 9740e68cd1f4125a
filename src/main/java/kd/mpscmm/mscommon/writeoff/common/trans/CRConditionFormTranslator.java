/*
 * Reads each source value as a JSON-serialized CRCondition and shows its condition in the current
 * language, capped at 500 characters. The text is chosen in this order: the localized expression,
 * then a filter string built from the filter condition when there is no expression, and finally
 * the raw expression.
 */
package kd.mpscmm.mscommon.writeoff.common.trans;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;

public class CRConditionFormTranslator extends AbstractFormTranslator
{

    public static CRConditionFormTranslator create(IDataModel model)
    {
        return new CRConditionFormTranslator(model, RequestContext.get().getLang().name());
    }

    protected CRConditionFormTranslator(IDataModel model, String langName)
    {
        super(model, langName);
    }

    @Override
    protected String translate(String langName, MainEntityType dt, String sourceValue)
    {
        // A source value that is not valid CRCondition JSON is not handled here, so any failure
        // from the parser propagates to the caller.
        CRCondition formula = SerializationUtils.fromJsonString(sourceValue, CRCondition.class);
        // A non-blank localized expression for the current language takes priority over every
        // other form.
        String transFormulaExpr = formula.getLocaleExprTran().get(langName);
        if (transFormulaExpr != null && !StringUtils.isBlank(transFormulaExpr))
        {
            return transFormulaExpr;
        }
        String expression = formula.getExpression();
        // A filter string is built only when no plain expression exists. It is built from the
        // entity's name, so field references resolve against that entity.
        if (StringUtils.isEmpty(expression) && formula.getFilterCondition() != null)
        {
              FilterBuilder buildFilter = ConditionHelper.buildFilter(dt.getName(), formula);
              return buildFilter.getFilterString();
        }

        // Can return null or empty when neither an expression nor a filter condition is set.
        return expression;
    }

    @Override
    protected int translateSize()
    {
        return 500;
    }
}
