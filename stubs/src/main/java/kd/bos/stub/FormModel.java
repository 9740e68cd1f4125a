// Stand-in of the Cosmic host: kd.bos.stub.FormModel, the data model of a form opened by the stand-in.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Holds the form's bill and its entries; a value the user sets is stored in the row its field belongs to
 * (header, entry row, or sub-entry row under the entry's current row) and told to the plug-ins as a property change.
 */
public class FormModel extends AbstractFormDataModel {

	private final FormView view;
	private final MainEntityType type;
	private DynamicObject dataEntity;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private int initLevel;
	private boolean dataChanged;

	FormModel(FormView view, MainEntityType type) {
		this.view = view;
		this.type = type;
	}

	void createNewData() {
		beginInit();
		dataEntity = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(type.getName());
		currentRows.clear();
		endInit();
	}

	void loadData(DynamicObject loaded) {
		dataEntity = loaded;
		currentRows.clear();
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		// includeEntry is ignored in this stub and the same bill object comes back either way,
		// whereas in Cosmic passing true gets the bill with its entry rows loaded.
		return dataEntity;
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return type.findProperty(key);
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		return getValue(key, rowIndex, -1);
	}

	@Override
	public Object getValue(String key, int rowIndex, int parentRowIndex) {
		DynamicObject row = rowOf(key, rowIndex, parentRowIndex);
		return row == null ? null : row.get(fieldName(key));
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		setValue(key, value, rowIndex, -1);
	}

	@Override
	public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
		DynamicObject row = rowOf(key, rowIndex, parentRowIndex);
		if (row == null) {
			return;
		}
		String name = fieldName(key);
		Object oldValue = row.get(name);
		row.set(name, value);
		Object newValue = row.get(name);
		dataChanged = true;
		if (initLevel == 0 && !same(oldValue, newValue)) {
			int index = indexOfRow(row);
			int parentIndex = row.getDynamicObjectType() instanceof SubEntryType
					? currentRow(((EntryType) row.getDynamicObjectType().getParent()).getName()) : -1;
			view.firePropertyChanged(new PropertyChangedArgs(getProperty(key),
					new ChangeData[] {new ChangeData(index, parentIndex, row, oldValue, newValue)}));
		}
	}

	@Override
	public void setItemValueByID(String key, Object id) {
		setValue(key, id);
	}

	@Override
	public void setItemValueByID(String key, Object id, int rowIndex) {
		setValue(key, id, rowIndex);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		EntryType entry = (EntryType) type.getAllEntities().get(entryKey);
		if (entry instanceof SubEntryType) {
			DynamicObject parentRow = currentRowOf(((EntryType) entry.getParent()).getName());
			return parentRow == null ? new DynamicObjectCollection(entry, null) : parentRow.getDynamicObjectCollection(entryKey);
		}
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		// an entry the form does not have has no current row
		if (!type.getAllEntities().containsKey(entryKey)) {
			return -1;
		}
		return currentRow(entryKey);
	}

	/** The user puts the cursor on a row of an entry. */
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return insertEntryRow(entryKey, getEntryRowCount(entryKey));
	}

	@Override
	public int insertEntryRow(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		rows.add(rowIndex, row);
		renumber(rows);
		currentRows.put(entryKey, rowIndex);
		dataChanged = true;
		return rowIndex;
	}

	@Override
	public void deleteEntryRow(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.remove(rowIndex);
		renumber(rows);
		currentRows.put(entryKey, Math.min(rowIndex, rows.size() - 1));
		dataChanged = true;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.put(entryKey, -1);
		dataChanged = true;
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		initLevel--;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.dataChanged = changed;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
		}
		return a == null ? b == null : a.equals(b);
	}

	private static void renumber(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	private int currentRow(String entryKey) {
		Integer row = currentRows.get(entryKey);
		if (row == null) {
			return getEntryRowCount(entryKey) > 0 ? 0 : -1;
		}
		return row;
	}

	private DynamicObject currentRowOf(String entryKey) {
		return getEntryRowEntity(entryKey, currentRow(entryKey));
	}

	private int indexOfRow(DynamicObject row) {
		if (row == dataEntity) {
			return -1;
		}
		IDataEntityType rowType = row.getDynamicObjectType();
		return getEntryEntity(rowType.getName()).indexOf(row);
	}

	private static String fieldName(String key) {
		int dot = key.lastIndexOf('.');
		return dot < 0 ? key : key.substring(dot + 1);
	}

	/** The row that holds the field: the header, the given (or current) entry row, or a sub-entry row. */
	private DynamicObject rowOf(String key, int rowIndex, int parentRowIndex) {
		IDataEntityProperty prop = getProperty(key);
		IDataEntityType owner = prop == null ? type : prop.getParent();
		if (!(owner instanceof EntryType)) {
			return dataEntity;
		}
		if (owner instanceof SubEntryType && parentRowIndex >= 0) {
			currentRows.put(((EntryType) owner.getParent()).getName(), parentRowIndex);
		}
		String entryKey = owner.getName();
		return getEntryRowEntity(entryKey, rowIndex >= 0 ? rowIndex : currentRow(entryKey));
	}
}
