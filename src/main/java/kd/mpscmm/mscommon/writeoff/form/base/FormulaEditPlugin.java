/*
 * Edits a formula on a popup page driven by three custom page parameters. On create, the field
 * tree is rebuilt from the treenodes JSON, and on bind the expression field is filled from the
 * formula JSON. Double-clicking a tree node appends its key to the expression, but only if the key
 * resolves to a field of the entity named by entitynumber. On OK, the formula JSON is parsed again
 * and the edited expression is written into it. Its translation is then stored as both description
 * and translation, and the result goes back to the parent as JSON.
 */
package kd.mpscmm.mscommon.writeoff.form.base;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 公式编辑插件
 * <p>
 * 页面参数：formula（公式 json）、entitynumber（公式所属实体）、treenodes（实体字段树 json）。
 * 双击字段树的字段，把字段标识加入表达式；确定时把编辑后的公式（含表达式翻译）以 json 返回给父页面。
 */
public class FormulaEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	/** 字段树控件 */
	public static final String KEY_TREEVIEW = "treeview";

	/** 表达式字段 */
	public static final String KEY_EXPRESSION = "expression";

	/** 确定按钮 */
	public static final String KEY_BTNOK = "btnok";

	/** 取消按钮 */
	public static final String KEY_BTNCANCEL = "btncancel";

	/**
	 * Custom parameter keys read from the form show parameter; the opener must pass the values
	 * under these names.
	 */
	private static final String CUSTPARAM_FORMULA = "formula";

	private static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";

	private static final String CUSTPARAM_TREENODES = "treenodes";

	@Override
	public void initialize() {
		super.initialize();
		// The listener is added in initialize so double-clicks reach treeNodeDoubleClick; a page
		// lacking the tree control simply skips it.
		TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
		if (treeView != null) {
			treeView.addTreeNodeClickListener(this);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 字段树
		String treeNodes = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_TREENODES);
		TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
		// A blank treenodes parameter leaves the tree empty; otherwise the JSON is parsed as one
		// root TreeNode and added whole.
		if (treeView != null && StringUtils.isNotBlank(treeNodes)) {
			TreeNode rootNode = SerializationUtils.fromJsonString(treeNodes, TreeNode.class);
			treeView.addNode(rootNode);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String formula = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_FORMULA);
		this.setFormulaObj(this.deserialize(formula));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (KEY_BTNOK.equals(key)) {
			// The formula is parsed again from the original parameter, so its other properties
			// come back as passed in and only the expression and its texts are replaced.
			String formula = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_FORMULA);
			CRFormula formulaObj = this.deserialize(formula);
			this.getFormulaObj(formulaObj);
			// Translation runs after getFormulaObj so it works on the edited, trimmed expression.
			String exprTran = this.tranFormula(formulaObj);
			formulaObj.setExprDesc(exprTran);
			formulaObj.setExprTran(exprTran);
			this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
			this.getView().close();
		} else if (KEY_BTNCANCEL.equals(key)) {
			this.getView().close();
		}
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {
		// The node id doubles as the field key; findField decides whether the node is a real
		// field.
		String fieldKey = String.valueOf(e.getNodeId());
		if (StringUtils.isBlank(fieldKey) || this.findField(fieldKey) == null) {
			// 实体、分录节点不加入表达式
			return;
		}
		String expression = (String) this.getModel().getValue(KEY_EXPRESSION);
		if (StringUtils.isBlank(expression)) {
			expression = fieldKey;
		} else {
			// Keys are joined by one space with no operator inserted, e.g. expression "qty" plus
			// node "price" becomes "qty price".
			expression = expression + " " + fieldKey;
		}
		this.getModel().setValue(KEY_EXPRESSION, expression);
	}

	/**
	 * 公式 json 转为公式对象
	 *
	 * @param ser 公式 json
	 * @return 公式对象，json 为空时返回空公式
	 */
	protected CRFormula deserialize(String ser) {
		// Blank input yields a fresh CRFormula instead of being parsed.
		if (StringUtils.isBlank(ser)) {
			return new CRFormula();
		}
		return SerializationUtils.fromJsonString(ser, CRFormula.class);
	}

	/**
	 * 公式显示到页面
	 *
	 * @param formulaObj 公式对象
	 */
	protected void setFormulaObj(CRFormula formulaObj) {
		this.getModel().setValue(KEY_EXPRESSION, formulaObj.getExpression());
	}

	/**
	 * 页面编辑的内容写入公式
	 *
	 * @param formulaObj 公式对象
	 */
	protected void getFormulaObj(CRFormula formulaObj) {
		String expression = (String) this.getModel().getValue(KEY_EXPRESSION);
		// A null expression is stored as an empty string; any other value is trimmed of
		// surrounding spaces.
		formulaObj.setExpression(expression == null ? "" : expression.trim());
	}

	/**
	 * 翻译表达式：字段标识替换为字段名称
	 *
	 * @param formulaObj 公式对象
	 * @return 表达式翻译
	 */
	protected String tranFormula(CRFormula formulaObj) {
		String expression = formulaObj.getExpression();
		if (StringUtils.isBlank(expression)) {
			return "";
		}
		String tranExpr = expression;
		// Every variable BOSExpression reports is replaced by its field's localized display name;
		// variables that are not fields, or have no display name, stay as written.
		for (String var : new BOSExpression(expression).getVars()) {
			IDataEntityProperty field = this.findField(var);
			if (field == null || field.getDisplayName() == null) {
				continue;
			}
			// The lookarounds forbid a letter, digit, underscore or dot on either side, so
			// replacing qty leaves qty2 and entry.qty intact; quote makes dots in the key literal.
			Pattern varPattern = Pattern.compile("(?<![A-Za-z0-9_.])" + Pattern.quote(var) + "(?![A-Za-z0-9_.])");
			// quoteReplacement keeps a $ or backslash in a display name from being read as a group
			// reference.
			tranExpr = varPattern.matcher(tranExpr)
					.replaceAll(Matcher.quoteReplacement(field.getDisplayName().getLocaleValue()));
		}
		return tranExpr;
	}

	/**
	 * 公式所属实体的字段
	 *
	 * @param fieldKey 字段标识，分录字段可带分录前缀
	 * @return 字段，不是字段时返回 null
	 */
	private IDataEntityProperty findField(String fieldKey) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNUMBER);
		// Without entitynumber nothing resolves, so no node is appended and no variable is
		// translated.
		if (StringUtils.isBlank(entityNumber)) {
			return null;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		return entityType.findProperty(fieldKey);
	}
}
