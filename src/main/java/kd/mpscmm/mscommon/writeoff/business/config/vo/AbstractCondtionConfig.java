/*
 * Base for configs whose filter is stored as CRCondition JSON strings supplied by subclasses
 * through getExpressions, evaluated against the entity named by getBillType. The strings are
 * parsed once and cached. The parsed conditions are then turned on demand into query filters,
 * match filters, BOSExpressions and the set of fields they use. A write-off object passes the
 * standard part when every standard expression evaluates to TRUE over a map of its field values.
 * It passes the advanced part when ConditionHelper accepts every advanced expression against the
 * object's base data.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;

/**
 * 带过滤条件的配置基类：条件由标准过滤条件（转为查询条件或表达式）和高级条件（表达式）组成
 */
public abstract class AbstractCondtionConfig extends AbstractObjMappingConfig {

	/**
	 * 解析后的过滤条件
	 */
	private List<CRCondition> conditions;

	protected AbstractCondtionConfig(DynamicObject obj) {
		super(obj);
	}

	/**
	 * 条件所属单据标识
	 */
	public abstract String getBillType();

	/**
	 * 过滤条件配置（CRCondition JSON）
	 */
	protected abstract String[] getExpressions();

	private List<CRCondition> getConditions() {
		// Parsed only on first use, so getExpressions is called once per instance; blank strings
		// add no condition.
		if (conditions == null) {
			conditions = new ArrayList<>(2);
			for (String expression : getExpressions()) {
				if (StringUtils.isNotEmpty(expression)) {
					conditions.add(ConditionHelper.parseCondtion(expression));
				}
			}
		}
		return conditions;
	}

	/**
	 * 标准过滤条件的表达式
	 */
	private List<BOSExpression> getConditionExpressions() {
		// Rebuilt on every call rather than cached; conditions that yield no standard expression
		// are dropped.
		List<BOSExpression> expressions = new ArrayList<>(2);
		for (CRCondition condition : getConditions()) {
			BOSExpression expression = ConditionHelper.getExpressionFromCondtion(getBillType(), condition);
			if (expression != null) {
				expressions.add(expression);
			}
		}
		return expressions;
	}

	/**
	 * 高级条件的表达式
	 */
	private List<String> getHighExpressions() {
		List<String> expressions = new ArrayList<>(2);
		for (CRCondition condition : getConditions()) {
			// One CRCondition can carry both a standard part and an advanced expression, so each
			// is collected separately.
			if (StringUtils.isNotEmpty(condition.getExpression())) {
				expressions.add(condition.getExpression());
			}
		}
		return expressions;
	}

	/**
	 * 标准过滤条件转为查询条件
	 */
	public List<QFilter> getFilters() {
		List<QFilter> filters = new ArrayList<>(2);
		for (CRCondition condition : getConditions()) {
			// Conditions that convert to no QFilter are skipped, so the list can be shorter than
			// the condition list.
			QFilter filter = ConditionHelper.getQFiltersFromConditon(getBillType(), condition);
			if (filter != null) {
				filters.add(filter);
			}
		}
		return filters;
	}

	/**
	 * 标准过滤条件转为核销匹配过滤条件
	 */
	public List<WFConditionFilter> getWfConditionFilters() {
		List<WFConditionFilter> filters = new ArrayList<>(2);
		for (CRCondition condition : getConditions()) {
			// Conditions for which no FilterBuilder is produced add no match filter.
			FilterBuilder filterBuilder = ConditionHelper.buildFilter(getBillType(), condition);
			if (filterBuilder != null) {
				filters.add(FilterFactory.createCondition(filterBuilder));
			}
		}
		return filters;
	}

	/**
	 * 条件（标准过滤条件及高级条件）用到的单据字段
	 */
	public Collection<String> getFieldList() {
		// Fields of standard and advanced parts are merged into one set, so a field used by both
		// appears once.
		Set<String> fields = new HashSet<>(16);
		fields.addAll(getConditionFields());
		for (String highExpression : getHighExpressions()) {
			// Each advanced expression is parsed again here on every call.
			Set<String> vars = new BOSExpression(highExpression).getVars();
			if (vars != null) {
				fields.addAll(vars);
			}
		}
		return fields;
	}

	/**
	 * 标准过滤条件用到的单据字段
	 */
	private Set<String> getConditionFields() {
		Set<String> fields = new HashSet<>(16);
		for (BOSExpression expression : getConditionExpressions()) {
			Set<String> vars = expression.getVars();
			if (vars != null) {
				fields.addAll(vars);
			}
		}
		return fields;
	}

	/**
	 * 取核销对象上标准过滤条件用到的字段值
	 */
	public Map<String, Object> getCondtionValueMap(WriteOffObject writeOffObject) {
		// Only fields of standard conditions are read, so this map is not enough for advanced
		// expressions.
		return ConditionHelper.getValueFromBillObj(getConditionFields(), writeOffObject);
	}

	/**
	 * 按字段值判断是否满足标准过滤条件
	 * @param paramMap 字段值
	 */
	public boolean checCondtionByParamMap(Map<String, Object> paramMap) {
		ExpressionContext context = new ExpressionContext() {
			@Override
			public Boolean tryGetValue(String key, OutValue<Object> outValue) {
				// containsKey is used so a field present with a null value still resolves, to
				// null; only absent keys report not found.
				if (!paramMap.containsKey(key)) {
					return false;
				}
				outValue.set(paramMap.get(key));
				return true;
			}
		};
		for (BOSExpression expression : getConditionExpressions()) {
			Object result = CalcExprParser.getExpressionValue(expression.getExpression(), context, FunctionManage.get());
			// Conditions are ANDed, and a null or non-Boolean result counts as failing. With no
			// standard expressions the method returns true.
			if (!Boolean.TRUE.equals(result)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 核销对象是否满足标准过滤条件
	 */
	public boolean checkCondtion(WriteOffObject writeOffObject) {
		return checCondtionByParamMap(getCondtionValueMap(writeOffObject));
	}

	/**
	 * 核销对象是否满足高级条件
	 */
	public boolean checkHighCondtion(WriteOffObject writeOffObject) {
		List<String> highExpressions = getHighExpressions();
		// Without advanced expressions every object passes, and entity metadata is not loaded.
		if (highExpressions.isEmpty()) {
			return true;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getBillType());
		for (String highExpression : highExpressions) {
			// Stops at the first advanced expression that fails.
			if (!ConditionHelper.checkHighCondition(highExpression, writeOffObject.getWriteOffObjectBase(), entityType)) {
				return false;
			}
		}
		return true;
	}
}
