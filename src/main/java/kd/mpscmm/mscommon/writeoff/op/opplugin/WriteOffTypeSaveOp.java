package kd.mpscmm.mscommon.writeoff.op.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.op.validator.WriteOffTypeSaveValidator;

public class WriteOffTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("filterconditiondesc");
        e.getFieldKeys().add("cfilterconditiondesc");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection billEntryList = dynamicObject
                    .getDynamicObjectCollection("writeoffbillentry");
            for (DynamicObject billEntry : billEntryList) {
                String filterStr = billEntry.getString("filterconditiondesc");
                // A value over 255 characters is cut to its first 100, so a 300-character
                // description ends up 100 characters long, while one of exactly 255 is kept
                // unchanged.
                if (filterStr.length() > 255) {
                    billEntry.set("filterconditiondesc", filterStr.substring(0, 100));
                }
                String cFilterStr = billEntry.getString("cfilterconditiondesc");
                if (cFilterStr.length() > 255) {
                    billEntry.set("cfilterconditiondesc", cFilterStr.substring(0, 100));
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Cached rows for the saved bill entries are evicted only after the transaction has
        // finished, so the eviction follows the committed save.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_msmod_wfbillsetentry");
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection billEntryList = dynamicObject
                    .getDynamicObjectCollection("writeoffbillentry");
            for (DynamicObject billEntry : billEntryList) {
                // An entry with a key is evicted individually; an entry without one makes the
                // cache run removeByFilterDt instead.
                if (billEntry.getPkValue() != null) {
                    cacheManager.removeByPrimaryKey(new Object[]{billEntry.getPkValue()});
                } else {
                    cacheManager.removeByFilterDt();
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        TX.inTX();
        List<DynamicObject> wfBillAliasList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dataEntities) {
            String number = dynamicObject.getString("number");
            DynamicObjectCollection billentrys = dynamicObject
                    .getDynamicObjectCollection("writeoffbillentry");
            // 分录记录核销类别编码
            for (DynamicObject billentry : billentrys) {
                // Every entry of a header receives that header's number, so all entries of one
                // write-off type share the same writeofftypenumber.
                billentry.set("writeofftypenumber", number);
            }
            // botp规则id转为长整型
            botpIdTypeChange(dynamicObject);
        }
        DynamicObject[] wfBills = wfBillAliasList.toArray(new DynamicObject[wfBillAliasList.size()]);
        SaveServiceHelper.save(wfBills);
    }

    private void botpIdTypeChange(DynamicObject dynamicObject) {
        DynamicObjectCollection autoBills = dynamicObject.getDynamicObjectCollection("autogenebillentry");
        for (DynamicObject autoBill : autoBills) {
            DynamicObject ruleId = autoBill.getDynamicObject("botprule");
            Object pkValue = Long.valueOf((String) ruleId.getPkValue());
            autoBill.set("botprule", pkValue);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WriteOffTypeSaveValidator());
    }

}
