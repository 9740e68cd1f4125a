/*
 * Stops purchase red-flush records from being un-written-off when their supplier is a
 * collaborating supplier and the purchase service reports that their bill entries cannot have
 * verification cancelled. check first groups the records by verify relation into wfTypeRecordMap.
 * Only when the purchase service's isCQConfig returns true does it run purSelfUnverifyCheck once
 * per group. That method keeps records whose asstact supplier has issuppcolla set and builds a
 * bill-id to entry-ids map with buildParamAndMapping. It then calls CanCancelVerify and throws a
 * KDBizException naming the bill numbers of any rejected entries.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

public class RedBlueUnWriteoffCheckPlugin implements IUnWriteOffCheckPlugin {

    /**
     * Keyed by "purself" or "appurreced". collectRedBlueRecords fills it and check reads it. It
     * lives on the instance and is not cleared in this class.
     */
    private Map<String, List<DynamicObject>> wfTypeRecordMap = new HashMap<>(16);
    private static final Log logger = LogFactory.getLog(RedBlueUnWriteoffCheckPlugin.class);


    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        // Every field listed here is read below: verifyrelation for grouping, asstact for the
        // supplier lookup, and billid/billentryid/billno with their entry.* counterparts for the
        // main and assist sides of the service request. billtype supplies entityName.
        fieldMap.put("cal_purwfrecord", new HashSet<>(
                Arrays.asList("verifyrelation", "billid", "billentryid", "billno", "billtype", "asstact", "entry.e_billid", "entry.e_billentryid", "entry.e_billno", "entry.e_billtype")));
        return fieldMap;
    }

    @Override
    public void check(List<DynamicObject> wfRecordList) {
        logger.info("RedBlueUnWriteoffCheckPlugin-开始check");
        //1、将待反核销的记录按wfType分组
        this.collectRedBlueRecords(wfRecordList);


        //分组后按类型分别处理
        Boolean isCQConfig = (Boolean)DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig");
        // Each group goes to purSelfUnverifyCheck on its own, so one CanCancelVerify request never
        // mixes groups.
        if(isCQConfig){
            for (Map.Entry<String,List<DynamicObject>> entry : this.wfTypeRecordMap.entrySet()) {
                purSelfUnverifyCheck(entry.getValue());
            }
        }

    }

    /**
     * 将待反核销的记录按单据类型收集起来
     * @param wfRecordList 待反核销的记录
     */
    private void collectRedBlueRecords(List<DynamicObject> wfRecordList) {
        for (DynamicObject billInfo : wfRecordList) {
            // Records with any other verify relation are not grouped and so are never checked.
            String verifyRelation = billInfo.getString("verifyrelation");
            if("purself".equals(verifyRelation)){
                List<DynamicObject> purSelfRecord = this.wfTypeRecordMap.get("purself");
                // Get-or-create: the list is created on first use and put back under the same key.
                if (purSelfRecord == null) {
                    purSelfRecord = new ArrayList<>(16);
                }
                purSelfRecord.add(billInfo);
                this.wfTypeRecordMap.put("purself", purSelfRecord);
            }
            else if("ominself".equals(verifyRelation)) {
                List<DynamicObject> ominSelfRecord = this.wfTypeRecordMap.get("purself");
                if (ominSelfRecord == null) {
                    ominSelfRecord = new ArrayList<>(16);
                }
                ominSelfRecord.add(billInfo);
                this.wfTypeRecordMap.put("purself", ominSelfRecord);
            }
            else if("appurreced".equals(verifyRelation)) {
                DynamicObjectCollection entryColl = billInfo.getDynamicObjectCollection("entry");
                // Only the first entry row's bill type decides whether an appurreced record is
                // checked. Rows after the first are not inspected here.
                DynamicObject entry = entryColl.get(0);
                String billType = entry.getDynamicObject("e_billtype").getString("number");
                if("im_purreceivebill".equals(billType)) {
                    List<DynamicObject> appurSelfRecord = this.wfTypeRecordMap.get("appurreced");
                    if (appurSelfRecord == null) {
                        appurSelfRecord = new ArrayList<>(16);
                    }
                    appurSelfRecord.add(billInfo);
                    this.wfTypeRecordMap.put("appurreced", appurSelfRecord);
                }
            }
        }
    }

    /**
     * 供应商为我方协同商时，调用采购服务校验红蓝记录是否允许反核销，不允许时抛出异常
     *
     * @param purSelfList 待反核销的协同红冲记录
     */
    private void purSelfUnverifyCheck(List<DynamicObject> purSelfList) {
        // A set, so a supplier shared by many records is queried once.
        Set<Long> asstactIds = new HashSet<>(16);
        purSelfList.forEach( data -> {
            asstactIds.add(data.getLong("asstact.id"));
        });
        List<Long> ispremiumIds = new ArrayList<>(16);
        //查询是否存在我方协同实体字段值
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier",
                "id,issuppcolla", new QFilter[]{new QFilter("id", "in", asstactIds)});
        // Only suppliers whose issuppcolla flag is true are kept.
        Arrays.stream(suppliers).filter(supplier -> supplier.getBoolean("issuppcolla")).forEach(supplier -> {
            ispremiumIds.add(supplier.getLong("id"));
        });
        if(ispremiumIds.size() > 0){
            //当红蓝对账单供应商存在我方自制协同/委外协同时
            Map<Long, List<Long>> dataMap = new HashMap<>(16);
            //记录单据ID对应的单据编号的映射关系
            Map<Long,String> billIdToBillNoMapping = new HashMap<>(16);
            //调服务前准备好数据
            for (DynamicObject purSelf : purSelfList) {
                //供应商还必须是我方自制协同商
                long asstactId = purSelf.getLong("asstact.id");
                // Example: if the records use suppliers 10 and 11 and only 10 is collaborating,
                // only records on supplier 10 add entries to dataMap.
                if(ispremiumIds.contains(asstactId)){
                    buildParamAndMapping(dataMap, purSelf, billIdToBillNoMapping);
                }
            }
            // 校验合法性
            if(dataMap.size() == 0){
                // No collaborating-supplier records contributed entries, so the remote call is
                // skipped.
                return;
            }
            Map<String,Object> paramMap = new HashMap<>(16);
            paramMap.put("billIds",dataMap);
            // The entity name is taken from the first record of the group and used for the whole
            // request.
            paramMap.put("entityName", purSelfList.get(0).getDynamicObject("billtype").getString("number"));
            paramMap.put("entryKey", "billentry");
            // The remote check runs inside a new transaction.
            try(TXHandle tx = TX.requiresNew("unVerifyinvokeScm")){
                Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scm", "pur",
                        "ICancelVerifyService", "CanCancelVerify", new Object[]{paramMap});
                // The check rejects only when the result is non-empty and "succed" is false.
                // "data" maps bill ids to the entry ids that may not be cancelled, and these are
                // flattened into one set.
                if(resultMap.size() > 0 && !(Boolean)resultMap.get("succed")){
                    Map<Long,List<Long>> resultDataMap = (Map<Long,List<Long>>)resultMap.get("data");
                    Set<Long> noWriteoffEntryIds = new HashSet<>(16);
                    for (List<Long> entryIds : resultDataMap.values()) {
                        noWriteoffEntryIds.addAll(entryIds);
                    }
                    // 解析后的message
                    Set<String> billNos = new HashSet<>(2);
                    // Each record's main entry and first assist row entry are matched against the
                    // rejected ids, and the owning bill number comes from billIdToBillNoMapping.
                    // Example: if entry 501 of bill 100 (number P1) is rejected, "P1" goes into
                    // the message.
                    for (DynamicObject record : purSelfList) {
                        Long mainEntryId = record.getLong("billentryid");
                        Long assistEntryId = record.getDynamicObjectCollection("entry").get(0).getLong("e_billentryid");
                        //是否存在主分录id
                        if(noWriteoffEntryIds.contains(mainEntryId)){
                            //存在的话添加
                            billNos.add(billIdToBillNoMapping.get(record.getLong("billid")));
                        }
                        //判断是否存在辅分录id
                        if(noWriteoffEntryIds.contains(assistEntryId)){
                            //存在的话添加
                            billNos.add(billIdToBillNoMapping.get(record.getDynamicObjectCollection("entry").get(0).getLong("e_billid")));
                        }
                    }
                    if(!billNos.isEmpty()){
                        // The bill numbers are joined with commas into the localized message, and
                        // the exception aborts the un-write-off.
                        throw new KDBizException(ResManager.loadKDString("反核销失败，所选单据%s已由供应商协同对账，不允许反核销。",
                                "RedBlueUnWriteOffCheckPlugin_0", "mpscmm-mscommon-writeoff", new Object[]{String.join(",",billNos)}));
                    }
                }
                // 当返回true时，不做处理

            }
        }
    }

    /**
     * Adds the record's main bill entry, then every assist row's entry, under their bill ids. The
     * bill number mapping is overwritten with the latest value for each id. Example: main bill 100
     * entry 1 with assist rows on bill 200, entries 2 and 3, gives {100:[1], 200:[2,3]}. The same
     * entry reached through several records is appended again, since the lists allow duplicates.
     */
    private void buildParamAndMapping(Map<Long, List<Long>> dataMap, DynamicObject purSelf, Map<Long, String> billIdToBillNoMapping) {
        Long billId = purSelf.getLong("billid");
        Long entryId = purSelf.getLong("billentryid");
        String billNo = purSelf.getString("billno");
        if(dataMap.get(billId) != null){
            // 已存在
            List<Long> entryIds = dataMap.get(billId);
            entryIds.add(entryId);
            dataMap.put(billId, entryIds);
            billIdToBillNoMapping.put(billId,billNo);
        }else{
            // 不存在
            List<Long> entryIds = new ArrayList<>(8);
            entryIds.add(entryId);
            dataMap.put(billId, entryIds);
            billIdToBillNoMapping.put(billId,billNo);
        }
        DynamicObjectCollection entry = purSelf.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            billId = row.getLong("e_billid");
            entryId = row.getLong("e_billentryid");
            billNo = row.getString("e_billno");
            if(dataMap.get(billId) != null){
                List<Long> entryIds = dataMap.get(billId);
                entryIds.add(entryId);
                dataMap.put(billId, entryIds);
                billIdToBillNoMapping.put(billId,billNo);
            }else {
                List<Long> entryIds = new ArrayList<>(8);
                entryIds.add(entryId);
                dataMap.put(billId, entryIds);
                billIdToBillNoMapping.put(billId,billNo);
            }
        }
    }

}
