/*
 * Holds the write-off objects for one write-off type and one bill config, and removes those with
 * nothing left to write off. Objects are appended through addWriteOffObjects and later pruned in
 * place by filter. getWriteOffObjects returns the live list that both steps change.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 核销单据分组：同一核销类别、同一核销单据下参与核销的核销对象
 */
public class WriteOffBillGroup {

    /**
     * 核销类别配置
     */
    private WriteOffTypeConfig typeConfig;

    /**
     * 核销单据配置
     */
    private WriteOffBillConfig billTypeConfig;

    /**
     * 核销对象
     */
    private final List<WriteOffObject> writeOffObjects = new ArrayList<>(16);

    /**
     * Left empty for subclasses such as WriteOffManualGroup, which set both configs afterwards
     * through the setters.
     */
    protected WriteOffBillGroup() {
    }

    public WriteOffBillGroup(WriteOffTypeConfig typeConfig, WriteOffBillConfig billTypeConfig) {
        this.typeConfig = typeConfig;
        this.billTypeConfig = billTypeConfig;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public WriteOffBillConfig getBillTypeConfig() {
        return billTypeConfig;
    }

    public void setBillTypeConfig(WriteOffBillConfig billTypeConfig) {
        this.billTypeConfig = billTypeConfig;
    }

    /**
     * Returns the internal list itself, so anything added by callers or removed by filter is seen
     * by every holder of the list.
     */
    public List<WriteOffObject> getWriteOffObjects() {
        return writeOffObjects;
    }

    public void addWriteOffObjects(List<WriteOffObject> objects) {
        this.writeOffObjects.addAll(objects);
    }

    /**
     * 剔除已无可核销数量的核销对象（已核销完成、待核销数量或本次核销数量为0）
     */
    public void filter() {
        Iterator<WriteOffObject> iterator = this.writeOffObjects.iterator();
        while (iterator.hasNext()) {
            WriteOffObject writeOffObject = iterator.next();
            // An object is dropped if any one of the three checks holds, so an object already
            // complete is removed even when its current amount is non-zero.
            if (writeOffObject.isWfComplete() || writeOffObject.isCurWriteOffZero() || writeOffObject.isWfNumZero()) {
                iterator.remove();
            }
        }
    }
}
