/*
 * After data binding, walks every entity of the form's data model, both the header and each entry.
 * It disables each plain property at field level and, for entries, on every existing row. It then
 * disables the entry control itself.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 转换规则（botp_convertrule）只读查看
 * <p>
 * 从核销类别查看转换规则时追加此插件：转换规则的所有字段和所有分录行都不可编辑。
 */
public class ConvertRuleLockEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        for (EntityType entity : model.getDataEntityType().getAllEntities().values()) {
            // Any entity other than the main type counts as an entry, whose rows are disabled one
            // by one.
            boolean isEntry = entity != model.getDataEntityType();
            for (IDataEntityProperty prop : entity.getProperties()) {
                // Entry properties, id and seq are skipped; the entries as a whole are disabled
                // after their fields.
                if (prop instanceof EntryProp || "id".equals(prop.getName()) || "seq".equals(prop.getName())) {
                    continue;
                }
                this.getView().setEnable(Boolean.FALSE, prop.getName());
                // Header fields have no rows, so the count is zero and only the field-level
                // disable applies.
                int rowCount = isEntry ? model.getEntryRowCount(entity.getName()) : 0;
                for (int row = 0; row < rowCount; row++) {
                    this.getView().setEnable(Boolean.FALSE, row, prop.getName());
                }
            }
            if (isEntry) {
                this.getView().setEnable(Boolean.FALSE, entity.getName());
            }
        }
    }
}
