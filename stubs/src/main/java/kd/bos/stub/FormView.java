// Stand-in of the Cosmic host: kd.bos.stub.FormView, a form opened from its metadata, driven as a user would; nothing is rendered.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.CheckBoxEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Opens a form as its metadata declares it (plug-ins, controls, operations, the entity it edits), creates its
 * plug-ins and fires the events that a user's actions fire. What the plug-ins show (messages, notifications,
 * confirmations, opened forms) is kept here, where a caller can read it and answer it.
 */
public class FormView implements IFormView {

	private final FormShowParameter showParameter;
	private final JSONObject meta;
	private final FormModel model;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private ConfirmCallBackListener pendingConfirm;
	/** Row clicks the page sends back for rows a plug-in selected; they come after the request that selected them. */
	private final List<Runnable> pageRequests = new ArrayList<>();
	/** The entity a list shows (null for a form); the list's plug-ins, its grid and its rows. */
	private final String listEntity;
	private List<DynamicObject> listRows = new ArrayList<>();

	private FormView(FormShowParameter showParameter) {
		this.showParameter = showParameter;
		this.listEntity = showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getBillFormId() : null;
		this.meta = MetadataLoader.getJson(number());
		// a form holds data when it has a table or fields of its own (a dynamic form's data is not stored); a list holds rows
		this.model = listEntity == null && (meta.containsKey("table") || meta.containsKey("fields") || meta.containsKey("entries"))
				? new FormModel(this, MetadataLoader.getType(showParameter.getFormId())) : null;
	}

	/** The form's number, or the entity of a list. */
	private String number() {
		return listEntity != null ? listEntity : showParameter.getFormId();
	}

	/** Opens a form: new data, or the bill whose id a BillShowParameter carries. */
	public static FormView open(FormShowParameter showParameter) {
		FormView view = new FormView(showParameter);
		view.start();
		view.answerPage();
		return view;
	}

	public static FormView open(String formId) {
		FormShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		return open(parameter);
	}

	/** Opens the list of an entity: its list plug-ins, its grid, the rows they filter and order. */
	public static FormView openList(String entity) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(entity);
		return open(parameter);
	}

	private void start() {
		if (listEntity != null) {
			BillList grid = new BillList();
			grid.setKey("billlistap");
			grid.setView(this);
			controls.put("billlistap", grid);
		}
		for (String key : collect(listEntity != null ? "listControls" : "controls")) {
			JSONObject control = controlMeta(key);
			Control instance = (Control) TypesContainer.createInstance(control.getString("type"));
			instance.setKey(key);
			instance.setView(this);
			controls.put(key, instance);
		}
		// a container holds the controls its metadata lists: declared ones, or the edits of fields
		for (String key : listEntity == null ? collect("controls") : new ArrayList<String>()) {
			JSONArray items = controlMeta(key).getJSONArray("items");
			for (int i = 0; items != null && i < items.size(); i++) {
				((Container) controls.get(key)).getItems().add(getControl(items.getString(i)));
			}
		}
		for (String className : collect(listEntity != null ? "listPlugins" : "plugins")) {
			showParameter.getFormConfig().getPlugins().add(new Plugin(className, true));
			AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(className);
			plugin.setView(this);
			plugins.add(plugin);
		}
		// plug-ins the opener adds to this opening of the form, after the declared ones
		for (String className : showParameter.getCustPlugins()) {
			AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(className);
			plugin.setView(this);
			plugins.add(plugin);
		}
		EventObject event = new EventObject(this);
		plugins.forEach(AbstractFormPlugin::initialize);
		plugins.forEach(p -> p.registerListener(event));
		if (listEntity != null) {
			refreshList();
			return;
		}
		Object pkId = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
		if (model != null && pkId != null) {
			model.loadData(Orm.load(showParameter.getFormId(), new Object[] {pkId}).get(0));
			plugins.forEach(p -> p.afterLoadData(event));
		} else if (model != null) {
			model.createNewData();
			// values the plug-ins give the new data are part of creating it: no property-change events
			model.beginInit();
			plugins.forEach(p -> p.afterCreateNewData(event));
			model.endInit();
		}
		plugins.forEach(p -> p.beforeBindData(event));
		plugins.forEach(p -> p.afterBindData(event));
		if (model != null) {
			model.setDataChanged(false);
		}
	}

	/** The plug-ins, controls or operations of this form and of the templates it inherits. */
	private List<String> collect(String what) {
		List<String> result = new ArrayList<>();
		String number = number();
		List<JSONObject> chain = new ArrayList<>();
		while (number != null && MetadataLoader.exists(number)) {
			JSONObject json = MetadataLoader.getJson(number);
			chain.add(0, json);
			number = json.getString("inherit");
		}
		for (JSONObject json : chain) {
			JSONArray items = json.getJSONArray(what);
			for (int i = 0; items != null && i < items.size(); i++) {
				Object item = items.get(i);
				String key = item instanceof JSONObject ? ((JSONObject) item).getString("key") : item.toString();
				if (!result.contains(key)) {
					result.add(key);
				}
			}
		}
		return result;
	}

	private JSONObject controlMeta(String key) {
		String number = number();
		while (number != null && MetadataLoader.exists(number)) {
			JSONObject json = MetadataLoader.getJson(number);
			JSONArray items = json.getJSONArray("controls");
			for (int i = 0; items != null && i < items.size(); i++) {
				if (key.equals(items.getJSONObject(i).getString("key"))) {
					return items.getJSONObject(i);
				}
			}
			number = json.getString("inherit");
		}
		throw new IllegalArgumentException(key);
	}

	/** The list asks its plug-ins for filters and order and reads its rows again. */
	private void refreshList() {
		SetFilterEvent event = new SetFilterEvent(this);
		event.getQFilters().addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
		event.setOrderBy(((ListShowParameter) showParameter).getListFilterParameter().getOrderBy());
		for (AbstractFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractListPlugin) {
				((AbstractListPlugin) plugin).setFilter(event);
			}
		}
		listRows = Orm.load(listEntity, event.getQFilters().toArray(new QFilter[0]), event.getOrderBy());
	}

	// ---- what a user does ----

	/** The user selects rows of the list (by their index among its rows). */
	public void selectRows(int... rowIndexes) {
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		for (int row : rowIndexes) {
			selected.add(new ListSelectedRow(listRows.get(row).getPkValue(), true));
		}
		((BillList) getControl("billlistap")).setSelectedRows(selected);
	}

	/** The rows the list shows, in its order. */
	public List<DynamicObject> getListRows() {
		return listRows;
	}

	/** The user enters a value (in the given row of its entry, or the current one). */
	public void setValue(String key, Object value, int rowIndex) {
		model.setValue(key, value, rowIndex);
	}

	/** The user clicks a control. */
	public void click(String key) {
		Control control = controls.get(key);
		EventObject event = new EventObject(control);
		for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
			listener.click(event);
		}
		answerPage();
	}

	/** The user clicks an item of a toolbar: its listeners hear it before (they may cancel) and then. */
	public void itemClick(String toolbarKey, String itemKey) {
		Toolbar toolbar = getControl(toolbarKey);
		BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
		for (ItemClickListener listener : new ArrayList<>(toolbar.getItemClickListeners())) {
			listener.beforeItemClick(before);
		}
		if (!before.isCancel()) {
			for (ItemClickListener listener : new ArrayList<>(toolbar.getItemClickListeners())) {
				listener.itemClick(new ItemClickEvent(toolbar, itemKey, itemKey));
			}
		}
		answerPage();
	}

	/** The user clicks a row of an entry's grid: it becomes the entry's current row. */
	public void entryRowClick(String entryKey, int rowIndex) {
		model.setEntryCurrentRowIndex(entryKey, rowIndex);
		EntryGrid grid = getControl(entryKey);
		grid.selectRows(new int[] {rowIndex});
		grid.setFocusRow(rowIndex);
		for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
			listener.entryRowClick(new RowClickEvent(grid, rowIndex));
		}
		answerPage();
	}

	/**
	 * A plug-in selected a row of an entry's grid: the row becomes the entry's current row, and the page,
	 * when the request is answered, clicks it as the user would (no row selected, no click).
	 */
	public void rowSelected(String entryKey, int rowIndex) {
		model.setEntryCurrentRowIndex(entryKey, rowIndex);
		if (rowIndex >= 0) {
			pageRequests.add(() -> entryRowClick(entryKey, rowIndex));
		}
	}

	/** The requests the page sends back once the current one is answered. */
	private void answerPage() {
		while (!pageRequests.isEmpty()) {
			pageRequests.remove(0).run();
		}
	}

	/** The user adds a row to an entry (under the current row of its parent entry); returns its index. */
	public int addEntryRow(String entryKey) {
		int row = model.createNewEntryRow(entryKey);
		EntryProp prop = (EntryProp) model.getProperty(entryKey);
		AfterAddRowEventArgs args = new AfterAddRowEventArgs(prop,
				new RowDataEntity[] {new RowDataEntity(row, model.getEntryRowEntity(entryKey, row))});
		plugins.forEach(p -> p.afterAddRow(args));
		return row;
	}

	/** The user deletes a row of an entry. */
	public void deleteEntryRow(String entryKey, int rowIndex) {
		model.deleteEntryRow(entryKey, rowIndex);
		AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs((EntryProp) model.getProperty(entryKey), new int[] {rowIndex});
		plugins.forEach(p -> p.afterDeleteRow(args));
	}

	/**
	 * The user opens the list of a basedata field (in the given row): its listeners hear it first and may cancel
	 * or filter it; the list opened is returned (null when cancelled). The user's pick is then a setValue.
	 */
	public ListShowParameter selectF7(String fieldKey, int rowIndex) {
		if (rowIndex >= 0) {
			IDataEntityProperty prop = model.getProperty(fieldKey);
			model.setEntryCurrentRowIndex(prop.getParent().getName(), rowIndex);
		}
		BasedataEdit edit = getControl(fieldKey);
		ListShowParameter list = new ListShowParameter();
		list.setBillFormId(((BasedataProp) model.getProperty(fieldKey)).getBaseEntityId());
		list.setFormId("bos_listf7");
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, model.getProperty(fieldKey), list);
		event.setRow(rowIndex);
		event.setSourceMethod("click");
		for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
			listener.beforeF7Select(event);
		}
		if (event.isCancel()) {
			return null;
		}
		shownForms.add(list);
		return list;
	}

	/**
	 * The user opens the row a basedata field (in the given row) references: its listeners hear it first and may
	 * cancel it and open a form of their own; else that row's form is opened. The form last opened is returned.
	 */
	public FormShowParameter viewF7Detail(String fieldKey, int rowIndex) {
		Object value = rowIndex >= 0 ? model.getValue(fieldKey, rowIndex) : model.getValue(fieldKey);
		if (!(value instanceof DynamicObject)) {
			throw new IllegalStateException(fieldKey + " is empty");
		}
		BasedataEdit edit = getControl(fieldKey);
		kd.bos.form.field.events.BeforeF7ViewDetailEvent event = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(
				edit, ((DynamicObject) value).getPkValue());
		for (kd.bos.form.field.events.BeforeF7ViewDetailListener listener : new ArrayList<>(edit.getBeforeF7ViewDetailListeners())) {
			listener.beforeF7ViewDetail(event);
		}
		if (!event.isCancel()) {
			BillShowParameter detail = new BillShowParameter();
			detail.setFormId(((BasedataProp) model.getProperty(fieldKey)).getBaseEntityId());
			detail.setPkId(event.getPkId());
			shownForms.add(detail);
		}
		return shownForms.get(shownForms.size() - 1);
	}

	/** The user clicks a link in a row of a grid. */
	public void hyperLinkClick(String gridKey, String fieldName, int rowIndex) {
		AbstractGrid grid = getControl(gridKey);
		for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperLinkClickListeners())) {
			listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, rowIndex));
		}
	}

	/** The user double-clicks a node of a tree shown on the form. */
	public void treeNodeDoubleClick(String treeKey, String nodeId) {
		if (!isVisible(treeKey)) {
			throw new IllegalStateException(treeKey + " is hidden");
		}
		TreeView tree = getControl(treeKey);
		TreeNode node = findNode(tree.getNodes(), nodeId);
		if (node == null) {
			throw new IllegalArgumentException(treeKey + " has no node " + nodeId);
		}
		TreeNodeEvent event = new TreeNodeEvent(tree, node.getParentid(), node.getId());
		for (TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
			listener.treeNodeDoubleClick(event);
		}
	}

	private static TreeNode findNode(List<TreeNode> nodes, String nodeId) {
		for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
			TreeNode found = nodeId.equals(node.getId()) ? node : findNode(node.getChildren(), nodeId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The user writes a condition in a filter grid: one of the fields the grid offers, a comparison, its values. */
	public void writeFilter(String gridKey, String fieldName, String compareType, Object... values) {
		FilterGrid grid = getControl(gridKey);
		boolean offered = false;
		for (Map<String, Object> column : grid.getFilterColumns()) {
			offered |= fieldName.equals(column.get("fieldName"));
		}
		if (!offered) {
			throw new IllegalArgumentException(gridKey + " offers no field " + fieldName);
		}
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		if (condition == null) {
			condition = new FilterCondition();
			grid.SetValue(condition);
		}
		FilterCondition.SimpleFilterRow row = new FilterCondition.SimpleFilterRow();
		row.setFieldName(fieldName);
		row.setCompareType(compareType);
		row.setValue(new ArrayList<>(java.util.Arrays.asList(values)));
		condition.getFilterRow().add(row);
	}

	/** The user answers the confirmation the form shows. */
	public void answerConfirm(MessageBoxResult result) {
		ConfirmCallBackListener listener = pendingConfirm;
		pendingConfirm = null;
		listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
	}

	void firePropertyChanged(PropertyChangedArgs args) {
		for (AbstractFormPlugin plugin : plugins) {
			plugin.propertyChanged(args);
		}
	}

	/** What the form has shown: messages and notifications, in order. */
	public List<String> getMessages() {
		return messages;
	}

	/** The forms this form has opened. */
	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public boolean isEnabled(String key) {
		return enabled.getOrDefault(key, Boolean.TRUE);
	}

	public boolean isVisible(String key) {
		return visible.getOrDefault(key, Boolean.TRUE);
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	// ---- IFormView ----

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			@Override
			public void remove(String key) {
				pageCache.remove(key);
			}
		};
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	/** A control the metadata declares; else every field has its edit and every entry its grid, as a form's designer makes them. */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		IDataEntityProperty prop = control == null && model != null ? model.getDataEntityType().findProperty(key) : null;
		if (prop != null) {
			control = prop instanceof EntryProp ? new EntryGrid()
					: prop instanceof BasedataProp ? new BasedataEdit()
					: prop instanceof ComboProp ? new ComboEdit()
					: prop instanceof TextProp ? new TextEdit()
					: prop instanceof BooleanProp ? new CheckBoxEdit() : new Control();
			control.setKey(key);
			if (control instanceof FieldEdit) {
				((FieldEdit) control).setFieldKey(key);
			}
			control.setView(this);
			controls.put(key, control);
		}
		return (T) control;
	}

	@Override
	public void updateView(String... keys) {
		// nothing is rendered
	}

	@Override
	public void updateView(String key, int rowIndex) {
		// nothing is rendered
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int rowIndex, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + rowIndex, enable);
		}
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		for (String key : keys) {
			visible.put(key, show);
		}
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	@Override
	public void showMessage(String message) {
		messages.add(message);
	}

	@Override
	public void showTipNotification(String message) {
		messages.add(message);
	}

	@Override
	public void showErrorNotification(String message) {
		messages.add(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		messages.add(message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		messages.add(message);
		pendingConfirm = listener;
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
			ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customParam) {
		showConfirm(message, options, listener);
	}

	@Override
	public void openUrl(String url) {
		messages.add(url);
	}

	/** Runs an operation of the form: the plug-ins hear it before and after; a data operation works on the form's bill. */
	@Override
	public OperationResult invokeOperation(String operationKey) {
		FormOperate operate = new FormOperate(operationKey);
		operate.setEntityId(number());
		JSONObject declared = Operations.declared(number(), operationKey);
		operate.setOperateName(new LocaleString(declared == null ? operationKey : declared.getString("name")));
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeDoOperation(before);
		}
		if (before.isCancel()) {
			OperationResult cancelled = new OperationResult();
			cancelled.setSuccess(false);
			return cancelled;
		}
		OperationResult result;
		if (listEntity != null) {
			// a list refreshes its rows, or runs the operation on the rows the user selected
			if ("refresh".equals(declared == null ? operationKey : declared.getString("type"))) {
				refreshList();
				result = new OperationResult();
			} else {
				Object[] pks = ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
				result = Operations.execute(operationKey, listEntity,
						Orm.load(listEntity, pks).toArray(new DynamicObject[0]), operate.getOption());
				if (!result.isSuccess() && result.getMessage() != null) {
					messages.add(result.getMessage());
				}
			}
		} else if (model != null) {
			DynamicObject bill = model.getDataEntity();
			OperateOption option = operate.getOption();
			result = Operations.execute(operationKey, showParameter.getFormId(), new DynamicObject[] {bill}, option);
			if (!result.isSuccess() && result.getMessage() != null) {
				messages.add(result.getMessage());
			}
		} else {
			result = new OperationResult();
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterDoOperation(after);
		}
		return result;
	}

	private Object returnData;
	private boolean closed;

	/** Whether the form has been closed. */
	public boolean isClosed() {
		return closed;
	}

	/** The data the form handed to its parent. */
	public Object getReturnData() {
		return returnData;
	}

	/** The form's controls, under one root. */
	@Override
	public Control getRootControl() {
		FormRoot root = new FormRoot();
		root.setView(this);
		root.getItems().addAll(controls.values());
		return root;
	}

	@Override
	public void returnDataToParent(Object returnData) {
		this.returnData = returnData;
	}

	/** Closes the form: the plug-in of its close callback hears it with the data the form returned. */
	@Override
	public void close() {
		closed = true;
		CloseCallBack callBack = showParameter.getCloseCallBack();
		if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
			((AbstractFormPlugin) callBack.getPlugin())
					.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
	}
}
