/*
 * Collects entry rows under a header object and builds a new bill from them. The header is cloned,
 * its entry collection is replaced by the collected rows, and the rows are renumbered from 1.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;

public class BillMergeSplitEntity {
    private final String entryKey;
    private DynamicObject headObjRef;
    private List<DynamicObject> entriesObjs = new ArrayList<>(16);

    /**
     * This constructor leaves the header null, so setHeadObjRef must be called before
     * createDynamicObject.
     */
    public BillMergeSplitEntity(String entryKey) {
        this.entryKey = entryKey;
    }

    public BillMergeSplitEntity(String entryKey, DynamicObject headObjRef) {
        this.entryKey = entryKey;
        this.headObjRef = headObjRef;
    }

    public void addEntryObj(DynamicObject entry) {
        this.entriesObjs.add(entry);
    }

    public DynamicObject createDynamicObject() {
        // 克隆一个对象出来， 清空分录并且塞进去
        DynamicObject cloneObject = (DynamicObject) OrmUtils.clone(headObjRef, false, true);
        DynamicObjectCollection entries = cloneObject.getDynamicObjectCollection(this.entryKey);
        // Clearing removes the entries copied from the template so that only the collected rows
        // remain.
        entries.clear();
        int i = 1;
        // Rows are changed in place: they are reparented to the clone and given seq 1, 2, 3 in the
        // order added. A second call moves them onto the newer clone.
        for (DynamicObject entry : entriesObjs) {
            entry.setParent(cloneObject);
            entry.set("seq", i++);
        }
        entries.addAll(entriesObjs);
        return cloneObject;
    }

    public DynamicObject getHeadObjRef() {
        return this.headObjRef;
    }

    public void setHeadObjRef(DynamicObject headObjRef) {
        this.headObjRef = headObjRef;
    }
}
