/*
 * Stops a toolbar delete on an entry grid when any selected row has its preset flag set and the
 * write-off parameters do not allow changing preset data.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;

public class PresetHelper {

    /**
     * 删除分录行预置数据校验
     */
    public static void presetEntryRowDeleteCheck(IFormView view,IDataModel model,BeforeItemClickEvent evt,String entryKey,String presetKey){
        // 选中行是否存在预置数据判断
        boolean isPreSet = false;
        // The same key is used to fetch the grid control and the entry rows below, so the control
        // key and the entry entity key must match.
        EntryGrid entryGrid = view.getControl(entryKey);
        int[] rowIndexs = entryGrid.getEntryState().getSelectedRows();
        for (int rowIndex : rowIndexs) {
            DynamicObject entryRow = model.getEntryRowEntity(entryKey, rowIndex);
            // The flags are OR-ed, so one preset row among the selected rows is enough to block
            // the delete. With no selected rows the flag stays false and the click proceeds.
            isPreSet = isPreSet || entryRow.getBoolean(presetKey);
        }
        WriteOffParamManager writeOffParamManager = WriteOffParamManager.create();
        // 预置数据修改参数判断
        boolean allowUpdatePresetData = writeOffParamManager.allowUpdatePresetData();
        // When the parameter allows updating preset data, preset rows can be deleted like any
        // others. Otherwise a tip is shown and the click event is cancelled, so the delete never
        // runs.
        if (isPreSet && !allowUpdatePresetData) {
            view.showTipNotification(ResManager.loadKDString("系统预设数据不允许删除。", "PresetHelper_0", "mpscmm-mscommon-writeoff", new Object[0]));
            evt.setCancel(true);
        }
    }

}
