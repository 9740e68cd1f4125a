/*
 * Extends the write-off form base with handling for the write-off type field, whose key comes from
 * writeOffTypeKey. A new bill takes the type id from the wftypeid show parameter. Setting a first
 * value calls changeWriteOffType, while replacing an existing value shows a confirm box unless
 * notPopWriteOffChange lets the switch pass silently. The old type id is kept in the page cache
 * under the callback id; confirming calls clearWriteOffType, and any other answer restores the old
 * value. The class also loads the bill aliases configured for the current type.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 核销类型相关表单插件的公共方法
 * </p>
 * 
 */
public abstract class AbstractWfTypeBaseDataPlugin extends AbstractWfFormPlugin implements IBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The type id comes from the show parameter wftypeid and is set before super runs; without
        // that parameter the field stays empty.
        Object wftypeId = getView().getFormShowParameter().getCustomParams().get("wftypeid");
        if (wftypeId != null) {
            this.getModel().setItemValueByID(writeOffTypeKey(), wftypeId);
        }
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldName = e.getProperty().getName();
        if (fieldName.equals(writeOffTypeKey())) {
            // Only the first change entry is used; its old and new values decide how the switch is
            // handled.
            ChangeData[] valueSet = e.getChangeSet();
            writeoffTypeChanged(valueSet[0].getOldValue(), valueSet[0].getNewValue());
        }
    }

    private static final String SchemeConst_writeofftypeconfirmCB = "SchemeConst_writeofftypeconfirmCB";

    @Override
    public void confirmCallBack(MessageBoxClosedEvent msgBoxClosedEvent) {
        super.confirmCallBack(msgBoxClosedEvent);

        String callBackId = msgBoxClosedEvent.getCallBackId();
        MessageBoxResult result = msgBoxClosedEvent.getResult();

        // Only the write-off type confirm id is handled here; other callback ids fall through.
        switch (callBackId) {
            case SchemeConst_writeofftypeconfirmCB:
                confirmWriteoffTypeCB(result);
                break;
        }
    }

    /**
     * 指定另外一个核销维度名称
     * 
     * @return 默认名称是 writeofftype
     */
    protected String writeOffTypeKey() {
        return "writeofftype";
    }

    protected final List<Object> getAllWriteOffTypeBillAlias() {
        return getWriteOffTypeBillAlias(false);
    }

    protected final List<Object> getWriteOffTypeBillAlias() {
        return getWriteOffTypeBillAlias(true);
    }

    /**
     * 根据当前核销策略核销类型，获取对应的核销单据别名
     * 
     * @param excludeAutoGen 是否排除自动生成的结果单
     * @return
     */
    private List<Object> getWriteOffTypeBillAlias(boolean excludeAutoGen) {
        // getValue throws a warning if no write-off type is set. Only the alias and the
        // auto-generate flag of the bill entry are loaded, and they come from the cache.
        DynamicObject writeOffType = (DynamicObject)this.getValue(writeOffTypeKey());
        // 根据核销维度id，相应查询需要的字段
        QFilter qFilter = new QFilter("id", "=", writeOffType.getPkValue());
        DynamicObject wfTypeEntity = BusinessDataServiceHelper.loadSingleFromCache(
            "msmod_writeofftype",
            "writeoffbillentry.wfbillalias,writeoffbillentry.isautogenerate", qFilter.toArray());
        // 获取核销维度下的所有单据对象
        DynamicObjectCollection wfBills =
            wfTypeEntity.getDynamicObjectCollection("writeoffbillentry");
        // 核销维度下的单据实体
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject wfBill : wfBills) {
            DynamicObject alias = wfBill.getDynamicObject("wfbillalias");
            boolean isAuto = wfBill.getBoolean("isautogenerate");
            if (excludeAutoGen && isAuto || alias == null) {
                // 需要排除掉自动生成的结果单 / 当前没有值
                continue;
            }
            ids.add(alias.getPkValue());
        }

        return ids;
    }

    private void writeoffTypeChanged(Object oldValue, Object newValue) {
        // A null old value means the type is being set for the first time, so no confirm box is
        // shown; changing from a set value to empty still asks.
        if (oldValue != null) {
            Long pkValue = (Long)((DynamicObject)oldValue).getPkValue();
            // 子类判断无需弹出确认框时直接返回
            if (newValue != null && notPopWriteOffChange((DynamicObject)oldValue,
                (DynamicObject)newValue)) {
                return;
            }
            IPageCache pagecache = this.getPageCache();
            // The old id is cached under the callback id so the cancel branch can put it back.
            pagecache.put(SchemeConst_writeofftypeconfirmCB, String.valueOf(pkValue));

            String isUnCditMtConfmMsg = ResManager.loadKDString(
                "核销类别切换将清除页面已维护分录的所有信息，确认是否继续操作？", "SchemeEditPlugin_1",
                "mpscmm-mscommon-writeoff", new Object[0]);

            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(SchemeConst_writeofftypeconfirmCB, this);
            this.getView().showConfirm(isUnCditMtConfmMsg, null, MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, confirmCallBacks, null, "");

        } else {
            // 核销维度是新增的，不需要提示信息
            changeWriteOffType((DynamicObject)newValue);

        }
    }

    /**
     * 新老核销维度切换时是否不弹出确认框
     * 
     * @param oldValue 核销维度旧值
     * @param newValue 核销维度新值
     * @return true 时不弹出确认框
     */
    protected boolean notPopWriteOffChange(DynamicObject oldValue, DynamicObject newValue) {
        // Returns false by default, so every replacement of an existing type is confirmed.
        return false;
    }

    /**
     * 核销类型已修改
     * 
     * @param newValue 新的核销类型值
     */
    protected void changeWriteOffType(DynamicObject newValue) {
        // 子类实现
    }

    private void confirmWriteoffTypeCB(MessageBoxResult result) {
        // Only Yes runs clearWriteOffType; changeWriteOffType is not called on this path.
        if (result.equals(MessageBoxResult.Yes)) {
            // 核销维度切换动作
            clearWriteOffType();
        } else {
            // 未切换前的核销维度
            String oldValue = this.getPageCache().get(SchemeConst_writeofftypeconfirmCB);
            getModel().beginInit();
            // The cached id string is set back in init mode between beginInit and endInit, and
            // updateView shows the restored value.
            this.getModel().setValue("writeofftype", oldValue);
            this.getView().updateView("writeofftype");
            this.getModel().endInit();
        }
    }

    /**
     * 核销维度切换，执行相关处理动作
     */
    protected abstract void clearWriteOffType();

    /**
     * 判断核销类型是否为费用分摊
     * 
     * @return
     */
    protected boolean isFeeShare() {
        // Returns true only when a type is set and its writeofftype code is not B; an empty type
        // returns false.
        DynamicObject writeOffType =
            (DynamicObject)this.getModel().getValue("writeofftype");
        // 核销类型 B 不是费用分摊
        return writeOffType != null && !"B"
            .equals(writeOffType.getString("writeofftype"));

    }

}
