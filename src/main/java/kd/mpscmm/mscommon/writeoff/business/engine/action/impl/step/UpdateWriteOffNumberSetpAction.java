/*
 * Recomputes the pending write-off quantity of every source row in the current match groups and
 * drops rows whose quantity comes out as zero. doAction passes the context's match groups to
 * updateWriteOffNumber, which collects every row and bill key, loads the bill snapshots into the
 * context, and stops there for manual write-off. Otherwise getWfNumberMap queries the bill type
 * once, filtered on all row keys, and asks the configured main-field plugin for each row's current
 * pending quantity. The loop then rewrites each object's numbers from that map and removes the
 * zero ones from its group in place.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffBillGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

/**
 * 重新获取待核销金额，取到0的源单单据剔除
 */
public class UpdateWriteOffNumberSetpAction extends AbstractWriteOffStepAction {

    @Override
    protected boolean isSkipAction() {
        List<WriteOffMatchGroup> matchGroup = ((WriteOffTypeContext)getExecuteContext()).getMatchGroup();
        // The step runs only when there is at least one match group; after that, the parent class
        // still decides whether to skip.
        boolean skip = true;
        if (matchGroup != null && !matchGroup.isEmpty()) {
            skip = super.isSkipAction();
        }
        return skip;
    }

    @Override
    protected void doAction() {
        List<WriteOffMatchGroup> matchGroupList = ((WriteOffTypeContext)getExecuteContext()).getMatchGroup();

        // 更新待核金额
        updateWriteOffNumber(matchGroupList);

    }

    /**
     * 更新待核金额和重新计算本次核销基本数量（基本数量）
     * @param matchGroupList 匹配分组
     */
    public void updateWriteOffNumber(List<WriteOffMatchGroup> matchGroupList) {
        WriteOffTypeContext executeContext = (WriteOffTypeContext)getExecuteContext();
        // An empty list returns before any snapshot is loaded or the bill type is set on the
        // context.
        if (CollectionUtils.isEmpty(matchGroupList)) {
            return;
        }
        // The bill config is read from the first group only, so every group here is handled as
        // that one bill type.
        WriteOffBillConfig billTypeConfig = matchGroupList.get(0).getBillTypeConfig();

        List<Object> wfObIdList = new ArrayList<>(16);
        List<Object> wfBillIds = new ArrayList<>(16);
        for (WriteOffBillGroup matchGroup : matchGroupList) {
            List<WriteOffObject> writeOffObjects = matchGroup.getWriteOffObjects();
            for (WriteOffObject wfObj : writeOffObjects) {
                wfObIdList.add(wfObj.getWriteOffObjectPk());
                wfBillIds.add(wfObj.getWriteOffBillPk());
            }
        }
        // 加载反写单据快照
        String reqbillEntity = billTypeConfig.getBillType();
        executeContext.setBillTypeKey(reqbillEntity);
        // Snapshots are loaded before the manual check, so manual write-off gets them too, even
        // though its quantities are not recomputed.
        executeContext.getSnapshotContext().loadSnapShootMap(wfBillIds, reqbillEntity);
        // 手工核销不加载单据重新计算待核金额
        boolean manualWriteOff = executeContext.isManualWriteOff();
        if (manualWriteOff) {
            return;
        }

        // 获取单据当前数量，重新计算待核销金额
        Map<Object, BigDecimal> wfNumberMap = getWfNumberMap(billTypeConfig, wfObIdList);
        for (WriteOffBillGroup group : matchGroupList) {
            Iterator<WriteOffObject> iterator = group.getWriteOffObjects().iterator();
            while (iterator.hasNext()) {
                WriteOffObject writeOffObject = iterator.next();
                WriteOffObjectBase writeOffObjectBase = writeOffObject.getWriteOffObjectBase();
                BigDecimal srcWfNumber = writeOffObjectBase.getWriteOffNumber();
                // The original number is kept so it can be passed to setAssistWriteOffNumber
                // alongside the new one.
                if (BigDecimal.ZERO.compareTo(srcWfNumber) == 0) {
                    // 本次核销数量可能为0,为0则使用待核销数量
                    srcWfNumber = writeOffObjectBase.getCurWriteOffNumber();
                }
                // The lookup key is the same object key that getWfNumberMap stores under the id
                // field's value.
                BigDecimal newCurNumber = wfNumberMap.get(writeOffObject.getWriteOffObjectPk());
                writeOffObject.setCurWriteOffNumber(newCurNumber);
                // For example, a row with 100 pending and 30 reported by getWriteOffQty gets 70 as
                // this run's write-off number; 100 and 100 gives 0, and the row is removed below.
                BigDecimal newWfNumber = newCurNumber.subtract(executeContext.getWriteOffQty(writeOffObject));
                writeOffObject.setWriteOffNumber(newWfNumber);// 修改本次核销数量
                writeOffObjectBase.setAssistWriteOffNumber(newWfNumber, srcWfNumber);

                // 待核金额为0的源单不参与本次核销
                if (BigDecimal.ZERO.compareTo(newWfNumber) == 0) {
                    // Removing through the iterator changes the group's own list without a
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 获得单据待核销金额信息
     */
    private static Map<Object, BigDecimal> getWfNumberMap(WriteOffBillConfig writeOffBillConfig,
        List<Object> wfObjectIds) {
        Map<Object, BigDecimal> wfNumberMap = new HashMap<>(16);
        // This one field both filters the query and keys the result map, so it must hold the same
        // values as getWriteOffObjectPk.
        String wfCalcFieldIdName = writeOffBillConfig.getWfCalcFieldIdName();

        IWriteOffMainFieldCalPlugin mainFieldCalPlugin = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass();
        // 获取计算涉及字段，计算待核销金额
        List<String> fields = mainFieldCalPlugin.calNeedFields();
        String billType = writeOffBillConfig.getBillType();
        String selectFields = BillFieldInfoManager.buildSelectField(billType,
            mainFieldCalPlugin.mainFieldEntry(), fields);
        QFilter wfObjectIdFilter = new QFilter(wfCalcFieldIdName, "in", wfObjectIds);

        // One query covers all rows; the id field is selected first so each result row can be
        // mapped back to its key.
        DynamicObjectCollection queryBills = QueryServiceHelper.query(billType,
                wfCalcFieldIdName + "," + selectFields, wfObjectIdFilter.toArray());
        for (DynamicObject bill : queryBills) {
            BigDecimal wfNumber = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldCal(bill);
            // If two rows share an id value, the later row overwrites the earlier one.
            wfNumberMap.put(bill.get(wfCalcFieldIdName), wfNumber);
        }
        return wfNumberMap;
    }

}
