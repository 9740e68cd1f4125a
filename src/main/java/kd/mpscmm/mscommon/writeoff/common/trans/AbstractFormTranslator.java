/*
 * Fills display columns on a form's entry and sub-entry rows with readable text built from a
 * stored source value, using the metadata of a bill entity that is looked up per call or per row.
 * Each public method decides where the entity comes from: a fixed name, an object on the entry
 * row, or an object on each sub-entry row. It then hands every row to bindEntryColNames or
 * bindSubColNames, which read the key field, call the subclass's translate through doTranslate's
 * length cap, and write the result into the display field. The model and language set at
 * construction are shared by every call.
 */
package kd.mpscmm.mscommon.writeoff.common.trans;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractFormTranslator
{
    /**
     * Serves as both the source of the key values and the target for the display text.
     */
    protected final IDataModel model;
    protected final String langName;

    protected AbstractFormTranslator(IDataModel model, String langName)
    {
        this.model = model;
        this.langName = langName;
    }

    /**
     * Uses the number of the object's nested wfbill reference as the entity name; subclasses may
     * override this.
     */
    protected String getBillEntity(DynamicObject srcObj)
    {
        return srcObj.getString("wfbill.number");
    }

    /**
     * On each entry row, the entity comes from the object in billEntityKey on that same row. Rows
     * whose object is null are skipped, and their display cell keeps its old value.
     */
    public void entryToEntryTranslate(String entryKey, String billEntityKey, String fieldkey, String displayKey)
    {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++)
        {
            DynamicObject srcObj = (DynamicObject)model.getValue(billEntityKey, i);
            if (srcObj != null)
            {
                String billEntity = getBillEntity(srcObj);
                MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                // When the lookup yields null, bindEntryColNames leaves the row unchanged.
                bindEntryColNames(i, billEntityType, fieldkey, displayKey);
            }
        }
    }

    /**
     * Applies one entity name to the sub-entry rows under every entry row. An empty name returns
     * before any row is touched.
     */
    public void headToSubEntryTranslate(String billEntity, String entryKey, String subEntryKey, String fieldkey,
        String displayKey)
    {
        if (StringUtils.isEmpty(billEntity))
        {
            return;
        }
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++)
        {
            subEntryFieldTranslate(entryKey, subEntryKey, i, billEntity, fieldkey, displayKey);
        }
    }

    /**
     * Resolves the entity per entry row, as in entryToEntryTranslate, and then translates all
     * sub-entry rows beneath that row.
     */
    public void entryToSubEntryTranslate(String entryKey, String billEntityKey, String subEntryKey, String fieldkey,
        String displayKey)
    {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++)
        {
            DynamicObject srcObj = (DynamicObject)model.getValue(billEntityKey, i);
            if (srcObj != null)
            {
                subEntryFieldTranslate(entryKey, subEntryKey, i, getBillEntity(srcObj), fieldkey, displayKey);
            }
        }
    }

    /**
     * Unlike the other methods, this one reads the entity name from the id of the object in
     * entityKey on each sub-entry row, so sibling sub-rows can use different metadata.
     */
    public void subEntryToSubEntryTranslate(String entryKey, String entityKey, String subEntryKey, String fieldkey,
        String displayKey)
    {
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++)
        {
            DynamicObject entryRow = (DynamicObject)model.getEntryEntity(entryKey).get(i);
            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection(subEntryKey);
            // Entry rows without this sub-entry collection are skipped.
            if (subEntry != null)
            {
                for (int j = 0; j < subEntry.size(); j++)
                {
                    DynamicObject srcObj = ((DynamicObject)subEntry.get(j)).getDynamicObject(entityKey);
                    if (srcObj == null)
                    {
                        continue;
                    }
                    String entity = srcObj.getString("id");
                    MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entity);
                    bindSubColNames(j, i, billEntityType, fieldkey, displayKey);
                }
            }
        }

    }

    /**
     * The metadata is looked up once and reused for every row of the entry.
     */
    public void entryFieldTranslate(String entryKey, String billEntity, String key, String displayKey)
    {
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++)
        {
            bindEntryColNames(i, billEntityType, key, displayKey);
        }
    }

    public void subEntryFieldTranslate(String entryKey, String subEntryKey, int entryIndex, String billEntity,
        String key, String displayKey)
    {
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        // The sub-entry collection of row entryIndex must exist, because its size is read here
        // without a null check.
        int count = ((DynamicObject)model.getEntryEntity(entryKey).get(entryIndex))
            .getDynamicObjectCollection(subEntryKey).size();
        for (int i = 0; i < count; i++)
        {
            bindSubColNames(i, entryIndex, billEntityType, key, displayKey);
        }
    }

    private void bindEntryColNames(int index, MainEntityType billEntityType, String key, String displayKey)
    {
        // String.valueOf turns a null field value into the text "null", which is not blank, so it
        // still reaches translate.
        String sourceValue = String.valueOf(model.getValue(key, index));
        if ((billEntityType != null) && StringUtils.isNotBlank(sourceValue))
        {
            String sourceColName = doTranslate(langName, billEntityType, sourceValue);
            model.setValue(displayKey, sourceColName, index);
        }
    }

    private void bindSubColNames(int index, int entryIndex, MainEntityType billEntityType, String key, String displayKey)
    {
        String sourceValue = String.valueOf(model.getValue(key, index, entryIndex));
        if ((billEntityType != null) && StringUtils.isNotBlank(sourceValue))
        {
            String sourceColName = doTranslate(langName, billEntityType, sourceValue);
            model.setValue(displayKey, sourceColName, index, entryIndex);
        }
    }

    /**
     * Caps the subclass result at translateSize characters. A null result is passed through
     * unchanged.
     */
    private String doTranslate(String langName, MainEntityType dt, String sourceValue)
    {
        String translate = translate(langName, dt, sourceValue);

        final int translateSize = translateSize();
        // Because the test uses >=, a text exactly at the limit is also cut. With a limit of 200,
        // a 250-character text becomes its first 196 characters plus "...", 199 in total.
        if (translate != null && translate.length() >= translateSize)
        {
            translate = translate.substring(0, translateSize - 4) + "...";
        }
        return translate;
    }

    /**
     * Default cap. Subclasses lower it to 500 or 200.
     */
    protected int translateSize()
    {
        return 1024;
    }

    protected abstract String translate(String langName, MainEntityType dt, String sourceValue);

}
