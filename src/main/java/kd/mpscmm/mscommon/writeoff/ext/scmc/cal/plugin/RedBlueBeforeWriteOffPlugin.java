/*
 * Before write-off for the purchase red-flush and purchase receive red-flush types, and only when
 * pur's isCQConfig is on, this drops queue groups whose bill entries cannot be un-verified. It
 * reads the invoice supplier from each main queue head and loads bd_supplier to keep those with
 * issuppcolla true. For matching groups it maps bill ids to entry ids from the first two candidate
 * queues, then asks pur's ICancelVerifyService.CanCancelVerify. Groups whose main or assist entry
 * is reported are removed from queueGroups in place, so later write-off steps see only the rest.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

public class RedBlueBeforeWriteOffPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH
        );
    }

    @Override
    public void beforeWriteOff(List<WriteOffQueueGroup> queueGroups) {
        Boolean isCQConfig =(Boolean) DispatchServiceHelper.invokeBizService("scm", "pur",
                "IBillGenericService", "isCQConfig", new Object[]{});

        // Unboxes the remote result. When the setting is off, every group stays as it is.
        if(!isCQConfig){
          return;
        }

        Set<Long> asstactIds = new HashSet<>(16);
        for (WriteOffQueueGroup queue : queueGroups) {
           // peek reads the head without removing it, so the queue is left unchanged for the
           // write-off itself.
           Long asstactId =(Long) queue.getMainQueue().peek().getWriteOffObject().get("invoicesupplier");
            asstactIds.add(asstactId);
        }

        List<Long> ispremiumIds = new ArrayList<>(16);

        // Loads only id and issuppcolla for the collected suppliers.
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier","id,issuppcolla",
                new QFilter[]{new QFilter("id","in",asstactIds)});

        Arrays.stream(suppliers)
                .filter(supplier -> supplier.getBoolean("issuppcolla"))
                .forEach(supplier->ispremiumIds.add(supplier.getLong("id")));

        // No collaborative supplier means nothing needs checking.
        if(ispremiumIds.size()<=0){
            return;
        }
        Map<Long, List<Long>> dataMap = new HashMap<>(16);
        Map<Long, String> billIdToBillNoMapping = new HashMap<>(16);
        for (WriteOffQueueGroup queue : queueGroups) {
          // Second pass over the groups. Only those whose supplier passed the filter contribute
          // entries.
          Long asstactId =(Long) queue.getMainQueue().peek().getWriteOffObject().get("invoicesupplier");
            if(ispremiumIds.contains(asstactId)){
                buildParamAndMapping(dataMap,queue,billIdToBillNoMapping);
            }
        }

        if(dataMap.size()==0){
            return;
        }

        Map<String,Object> paramMap = new HashMap<>(16);

        paramMap.put("billIds",dataMap);
        // The entity name is taken from the first group's bill type config and used for all
        // groups. Entries are addressed under "billentry".
        paramMap.put("entityName",queueGroups.get(0).getGroup().getBillTypeConfig().getBillType());
        paramMap.put("entryKey","billentry");

        // 在独立事务中校验分录能否取消核销，不能取消的分组不参与核销
        try (TXHandle tx = TX.requiresNew("unVerifyinvokeScm")) {
            // The check runs in its own named transaction, which closes when the try block ends.
            Map<String,Object> resultMap =(Map<String,Object>) DispatchServiceHelper.invokeBizService("scm", "pur",
                    "ICancelVerifyService", "CanCancelVerify", new Object[]{paramMap});
            // An empty result map or a successful result leaves the groups untouched. Otherwise
            // "data" maps bill ids to entry ids that cannot be cancelled, and these are flattened
            // into one set.
            if(resultMap.size()>0 && !(Boolean)resultMap.get("succed")){
              Map<Long, List<Long>> resultDataMap =  (Map<Long, List<Long>>)resultMap.get("data");
                Set<Long> noWriteoffEntryIds = new HashSet<>(16);
                for (List<Long> entryIds : resultDataMap.values()) {
                    noWriteoffEntryIds.addAll(entryIds);
                }
                Set<WriteOffQueueGroup> noWriteoffQueues = new HashSet<>(16);
              for (WriteOffQueueGroup queue : queueGroups) {
                  // Candidate queue 0 is the main bill and 1 the assist bill. If the set holds
                  // 101, a group with main entry 101 and assist entry 202 is dropped.
                  Long mainBillEntryId = ((IWriteOffQueue) queue.getCandidateQueues().get(0)).peek().getWriteOffObject().getLong("billentry");

                  Long assistBillEntryId = ((IWriteOffQueue) queue.getCandidateQueues().get(1)).peek().getWriteOffObject().getLong("billentry");
                  if(noWriteoffEntryIds.contains(mainBillEntryId) || noWriteoffEntryIds.contains(assistBillEntryId)){
                      noWriteoffQueues.add(queue);

                  }
              }
                if(!noWriteoffQueues.isEmpty()){
                    // Removes from the caller's list, which must therefore be mutable.
                    queueGroups.removeAll(noWriteoffQueues);
                }
            }
        }
    }

    /**
     * Adds the head entry of the main bill (candidate queue 0) and of the assist bill (candidate
     * queue 1) under their bill ids. For example, two groups on bill 7 with entries 70 and 71 give
     * 7 → [70, 71]; a repeated entry id is kept twice. Bill numbers go into billIdToBillNoMapping.
     */
    private void buildParamAndMapping(Map<Long, List<Long>> dataMap,WriteOffQueueGroup queue,
                                      Map<Long, String> billIdToBillNoMapping){
        DynamicObject mainBill = ((IWriteOffQueue) queue.getCandidateQueues().get(0)).peek().getWriteOffObject();
        DynamicObject assistBill = ((IWriteOffQueue) queue.getCandidateQueues().get(1)).peek().getWriteOffObject();

        Long billId= mainBill.getLong("id");
        Long entryId = mainBill.getLong("billentry");
        String billNo = mainBill.getString("billno");
        if (dataMap.get(billId)!=null){
            // The existing list is appended in place, and put stores the same list again.
            List<Long> entryIds = dataMap.get(billId);

            entryIds.add(entryId);
            dataMap.put(billId,entryIds);
            billIdToBillNoMapping.put(billId,billNo);
        }else {
            List<Long> entryIds = new ArrayList<>(8);
            entryIds.add(entryId);
            dataMap.put(billId,entryIds);
            billIdToBillNoMapping.put(billId,billNo);
        }


         billId= assistBill.getLong("id");
         // The same merge applied to the assist bill. If main and assist share a bill id, both
         // entries end up in one list.
         entryId = assistBill.getLong("billentry");
         billNo = assistBill.getString("billno");
        if (dataMap.get(billId)!=null){
            List<Long> entryIds = dataMap.get(billId);

            entryIds.add(entryId);
            dataMap.put(billId,entryIds);
            billIdToBillNoMapping.put(billId,billNo);
        }else {
            List<Long> entryIds = new ArrayList<>(8);
            entryIds.add(entryId);
            dataMap.put(billId,entryIds);
            billIdToBillNoMapping.put(billId,billNo);
        }
    }
}
