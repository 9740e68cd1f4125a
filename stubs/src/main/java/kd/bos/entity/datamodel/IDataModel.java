// Stand-in of the Cosmic host: kd.bos.entity.datamodel.IDataModel, the data of an open form: its bill, entries and values by field key.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	IDataEntityProperty getProperty(String key);

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	Object getValue(String key, int rowIndex, int parentRowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	void setValue(String key, Object value, int rowIndex, int parentRowIndex);

	void setItemValueByID(String key, Object id);

	void setItemValueByID(String key, Object id, int rowIndex);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int createNewEntryRow(String entryKey);

	int insertEntryRow(String entryKey, int rowIndex);

	void deleteEntryRow(String entryKey, int rowIndex);

	void deleteEntryData(String entryKey);

	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);
}
