/*
 * Drives a condition editor form. The caller passes an entity number, which decides the fields
 * offered by the filter grid ffiltergrid. A saved condition arrives as JSON and is loaded into
 * that grid. When the form's formula object is collected, the grid's current state is written back
 * into a CRCondition. Parsing, collecting and describing all build on the parent plugin's formula
 * handling: each step runs the parent's version first and then adds the filter part.
 */
package kd.mpscmm.mscommon.writeoff.form.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TreeNodeEvent;

public class ConditionEditPlugin extends FormulaEditPlugin{
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		String onlyHeadField = (String) this.getView().getFormShowParameter().getCustomParam("onlyheadfield");
		if (StringUtils.isNotBlank(entityNumber)) {
			MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
			GetFilterFieldsParameter params = new GetFilterFieldsParameter(entityType);
			params.setbCompatibleProductMode(false);
			// Head-only fields apply only when onlyheadfield parses as true. A blank value, or any
			// other text such as "yes", keeps entry fields in the list.
			params.setOnlyMainEntityField(
					StringUtils.isBlank(onlyHeadField) ? false : Boolean.parseBoolean(onlyHeadField));
			params.setNeedFlexField(false);
			List<FilterField> filterFields = EntityTypeUtil.getFilterFields(params);
			// Each filter field turns into one column description for the grid, so the column list
			// is sized to the field count.
			List<Map<String, Object>> cols = new ArrayList<>(filterFields.size());
			for (FilterField filterField : filterFields) {
				cols.add(filterField.createFilterColumn());

			}
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
			filterGrid.setFilterColumns(cols);
			filterGrid.setEntityNumber(entityNumber);
		}

	}
	

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
		if (StringUtils.isNotBlank(conditonJson)) {
			// The formula parameter holds a serialized CRCondition. Only its filter part is pushed
			// into the grid, and a condition without one leaves the grid as it is.
			CRCondition conditionObj = SerializationUtils.fromJsonString(conditonJson, CRCondition.class);
			FilterCondition filterCondition = conditionObj.getFilterCondition();
			if (filterCondition != null) {
				FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
				filterGrid.SetValue(filterCondition);
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {
		super.treeNodeDoubleClick(e);
	}

	protected CRFormula deserialize(String ser) {
		CRCondition conditionObj = null;
		// A blank string gives an empty CRCondition rather than null, so the casts to CRCondition
		// in getFormulaObj and tranFormula always have an object to work on.
		if (StringUtils.isBlank(ser)) {
			conditionObj = new CRCondition();
		} else {
			conditionObj = SerializationUtils.fromJsonString(ser, CRCondition.class);
		}
		return conditionObj;
	}
	
	@Override
	protected void setFormulaObj(CRFormula formulaObj) {
		super.setFormulaObj(formulaObj);
	}
	
	@Override
	protected void getFormulaObj(CRFormula formulaObj) {
		super.getFormulaObj(formulaObj);
		// The parent fills the common formula fields first. The filter condition is then taken
		// from the grid's current state, and the cast expects the object built by deserialize.
		CRCondition conditionObj = (CRCondition)formulaObj;
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		conditionObj.setFilterCondition(filterGridState.getFilterCondition());
	}
	
	@Override
	protected String tranFormula(CRFormula formulaObj) {
		String tranExpr = super.tranFormula(formulaObj);
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		// Without an entity number there is no metadata to build the filter against, so only the
		// parent's text is returned.
		if (StringUtils.isBlank(entityNumber)) {
			return tranExpr;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
		// A description is added only when the condition has at least one filter row. Index 1 of
		// the built script array is used as the readable text.
		if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
			String[] scripts = new String[] { "", "" };
			FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
			scripts = filterBuilder.buildFilterScript();
			List<String> descs = new ArrayList<>(10);
			if (StringUtils.isNotBlank(scripts[1])) {
				descs.add(scripts[1]);
			}
			if (StringUtils.isNotBlank(tranExpr)) {
				descs.add(tranExpr);
			}
			// Blank parts are dropped before the join. For filter text A and expression B the
			// result is A, the localized word for "and", then B. A single nonblank part comes back
			// alone, with no separator.
			tranExpr =  StringUtils.join(descs.toArray(), " "+ResManager.loadKDString("且","ConditionEditPlugin_0","mpscmm-mscommon-writeoff")+" ");
		}
		return tranExpr;
	}
	
}
