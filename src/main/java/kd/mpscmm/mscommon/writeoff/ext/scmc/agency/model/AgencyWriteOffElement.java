package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.model;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoBillWriteOffGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoGenBillObj;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.poll.QueueElement;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class AgencyWriteOffElement extends QueueElement<DynamicObject> {

    /**
     * 代销核销档案
     */
    private WriteOffObjectBase agencyWfObj;

    /**
     * 销售单档案
     */
    private WriteOffObjectBase saloutWfObj;

    /**
     * 自动生成单据分组信息
     */
    private AutoBillWriteOffGroup group;

    public AgencyWriteOffElement(DynamicObject entry, BigDecimal wfMaxQty) {
        super(entry, wfMaxQty);
    }

    /**
     * Stores the references as given; calling it again replaces all three.
     */
    public void setInfo(WriteOffObjectBase agencyWfObj, WriteOffObjectBase saloutWfObj,
        AutoBillWriteOffGroup group) {
        this.agencyWfObj = agencyWfObj;
        this.saloutWfObj = saloutWfObj;
        this.group = group;
    }

    public WriteOffObjectBase getAgencyWfObj() {
        return agencyWfObj;
    }

    public WriteOffObjectBase getSaloutWfObj() {
        return saloutWfObj;
    }

    public AutoBillWriteOffGroup getGroup() {
        return group;
    }

    /**
     * Drops every generated object whose primary key equals oldEntry's, then appends newEntry. A
     * null oldEntry removes nothing, so the call reduces to addNewAutoGenEntry.
     */
    public void replaceAutoGenEntry(DynamicObject newEntry, DynamicObject oldEntry) {
        List<AutoGenBillObj> genObjs = group.getGenObjs();
        if (oldEntry != null) {
            Iterator<AutoGenBillObj> iterator = genObjs.iterator();
            while (iterator.hasNext()) {
                AutoGenBillObj autoGenBillObj = iterator.next();
                if (autoGenBillObj.getObj().getPkValue().equals(oldEntry.getPkValue())) {
                    // Removing through the iterator avoids a ConcurrentModificationException, and
                    // it removes duplicates with the same key as well as the first match.
                    iterator.remove();
                }
            }
        }
        addNewAutoGenEntry(newEntry);
    }

    public void addNewAutoGenEntry(DynamicObject newEntry) {
        List<AutoGenBillObj> genObjs = group.getGenObjs();
        // Appends without checking for an existing entry with the same key, so repeated calls add
        // duplicates.
        genObjs.add(new AutoGenBillObj(newEntry));
    }
}
