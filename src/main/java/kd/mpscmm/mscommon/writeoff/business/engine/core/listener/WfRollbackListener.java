/*
 * Deletes bills saved during a transaction when that transaction rolls back or when a workflow
 * rollback flag has been set. The bills are held as entity name mapped to primary key lists,
 * either handed in directly or built from write-off records. When the transaction ends, onEnded
 * runs a delete operation for each entity.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.OperationUtil;

public class WfRollbackListener implements CommitListener {
    /**
     * Entity name mapped to the primary keys of the bills to delete; the first constructor stores
     * the caller's map itself, so keys the caller adds later are deleted too.
     */
    private Map<String, List<Object>> billSaveSuccess;
    private boolean isWfRollBack = false;


    public WfRollbackListener(Map<String, List<Object>> billSaveSuccess) {
        this.billSaveSuccess = billSaveSuccess;
    }

    public WfRollbackListener(List<DynamicObject> writeoffRecords) {
        this.billSaveSuccess = new HashMap<>(1);
        // Groups the records by entity name so each entity gets a single delete call covering all
        // its keys.
        for (DynamicObject writeoffRecord : writeoffRecords) {
            String entityName = writeoffRecord.getDataEntityType().getName();
            List<Object> list = billSaveSuccess.get(entityName);
            if (list == null) {
                list = new ArrayList<>(16);
                billSaveSuccess.put(entityName, list);
            }
            list.add(writeoffRecord.getPkValue());
        }
    }

    @Override
    public void onEnded(boolean rollbacked) {
        // A rollback of the transaction and an explicit workflow rollback both trigger deletion; a
        // plain commit without the flag keeps the bills.
        if (rollbacked || isWfRollBack) {
            // The deletes run under TX.notSupported, outside the transaction that has just ended.
            try (TXHandle tx = TX.notSupported()) {
                for (Map.Entry<String, List<Object>> bill : billSaveSuccess.entrySet()) {
                    String billKey = bill.getKey();
                    Object[] bills = bill.getValue().toArray();
                    OperationServiceHelper.executeOperate("delete", billKey, bills, OperationUtil.getOption());
                }
            }
        }
    }

    /**
     * 流程回滚标记
     *
     * @param wfRollBack
     */
    public void setWfRollBack(boolean wfRollBack) {
        // Must be set before the transaction ends, because onEnded reads the flag only at that
        // point.
        isWfRollBack = wfRollBack;
    }
}
