/*
 * Parses a JSON-serialized condition into a formula and maps each variable it uses to a full field
 * key on one entity. build stores the entity and then runs init once. init deserializes the
 * CRCondition, wraps its expression in a BOSExpression and parses that into an Expr. It then
 * resolves each remaining variable against the entity metadata, so callers receive both the parsed
 * formula and the column paths needed to feed it.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;

public class RecordColumnFunctionConfig {

    private final String functionStr;

    private String entity;

    private CRCondition condition;

    private BOSExpression bosExpression;

    private Expr expr;

    private Set<String> params;

    private Map<String, String> paramsFullKey = new HashMap<>();

    /**
     * Private, so instances come only from build, which sets entity before init reads it.
     */
    private RecordColumnFunctionConfig(String functionStr) {
        this.functionStr = functionStr;
    }

    public static RecordColumnFunctionConfig build(String entity, String functionStr) {
        RecordColumnFunctionConfig config = new RecordColumnFunctionConfig(functionStr);
        config.entity = entity;
        config.init();
        return config;
    }

    /**
     * On a null or empty functionStr, condition, bosExpression, expr and params stay null and
     * paramsFullKey stays the empty map from its initializer.
     */
    private void init() {
        if (StringUtils.isEmpty(functionStr)) {
            return;
        }

        condition = SerializationUtils.fromJsonString(functionStr, CRCondition.class);

        String expression = condition.getExpression();

        bosExpression = new BOSExpression(expression);

        expr = ExprParser.parse(bosExpression.getExpression());

        params = bosExpression.getVars();

        if (params != null) {
            // "curdata" is dropped here, so it is neither looked up in metadata nor present in the
            // set returned by getParams.
            params.remove("curdata");

            // Entity metadata is fetched only when the expression has variables.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);

            paramsFullKey = new HashMap<>(16);
            for (String column : params) {
                IDataEntityProperty property = mainEntityType.findProperty(column);
                // A column whose owning type is an entry gets the entry name as a prefix: a field
                // "qty" on an entry named "billentry" maps to "billentry.qty". Header fields and
                // names not found on the entity map to themselves.
                if (property != null && property.getParent() instanceof EntryType) {
                      paramsFullKey.put(column, property.getParent().getName()+"."+column);
                } else {
                    paramsFullKey.put(column, column);
                }
            }
        }
    }

    public Map<String, String> getParamFullKey() {
        return paramsFullKey;
    }

    public CRCondition getCondition() {
        return condition;
    }

    public String getFunctionStr() {
        return functionStr;
    }

    public Set<String> getParams() {
        return params;
    }

    public BOSExpression getBosExpression() {
        return bosExpression;
    }

    public Expr getExpr() {
        return expr;
    }
}
