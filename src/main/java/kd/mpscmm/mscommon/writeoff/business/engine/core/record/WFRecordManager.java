/*
 * Collects the write-off record mappers built during a write-off run and derives batch outputs
 * from them: write-back SQL merged per database, one parameter map per record, the list of record
 * bills, and verify sequence numbers. Mappers are added through addRecord, and each getter walks
 * them in insertion order. updateRecordsRelation acts only for the main-assist template. It reuses
 * numbers already in the caller's seqMap, asks WriteSeqHelper for new ones per organization, and
 * writes those back into seqMap so later calls with the same key get the same number.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

public class WFRecordManager {

    /**
     * getWriteoffRecordMappers returns this same list, so a caller that changes it changes this
     * manager's contents.
     */
    private List<WriteOffRecordMapper> writeoffRecordMappers;

    public WFRecordManager() {
        this.writeoffRecordMappers = new ArrayList(16);
    }

    public void addRecord(WriteOffRecordMapper writeOffRecordMapper) {
        this.writeoffRecordMappers.add(writeOffRecordMapper);
    }

    /**
     * 获取回写sql，key为db
     */
    public Map<String, Map<String, List<Object[]>>> getGenerateWriteBackSql() {
        // Each mapper's map is folded in with MapUtils.add. The shape is route key, then SQL text,
        // then the parameter rows for that SQL, as built by WriteOffRecordMapper.initBackWrite.
        Map<String, Map<String, List<Object[]>>> sqlListMap = new HashMap<>(8);
        for (WriteOffRecordMapper recordMapper : writeoffRecordMappers) {
            Map<String, Map<String, List<Object[]>>> wfWriteBackSql = recordMapper.getWfWriteBackSql();
            MapUtils.add(sqlListMap, wfWriteBackSql);
        }
        return sqlListMap;
    }

    /**
     * Builds one map per mapper, in mapper order: the record bill under "record", its write-off
     * objects keyed by primary key under "writeoffObjects", and the manual flag under "ismanual".
     */
    public List<Map<String, Object>> getRecordKdtxParams(boolean isManualWriteOff) {
        List<Map<String, Object>> recordKdtxParams = new ArrayList(16);
        for (WriteOffRecordMapper recordMapper : writeoffRecordMappers) {
            Map<String, Object> param = new HashMap<>(16);
            DynamicObject recordBill = recordMapper.getRecordBill();
            param.put("record", recordBill);
            Map<Long, WriteOffObjectBase> map = new HashMap<>(16);
            List<RecordMapping> recordMappings = recordMapper.getRecordMappings();
            for (RecordMapping rm : recordMappings) {
                WriteOffObjectBase writeOffObject = rm.getWriteOffObject();
                // The primary key is cast to Long, so a non-Long key throws ClassCastException;
                // two mappings with the same key keep only the later object.
                map.put((Long) writeOffObject.getPkValue(), writeOffObject);
            }

            param.put("writeoffObjects", map);
            param.put("ismanual", Boolean.valueOf(isManualWriteOff));
            recordKdtxParams.add(param);
        }
        return recordKdtxParams;
    }

    public List<DynamicObject> getRecordObjs() {
        List<DynamicObject> objs = new ArrayList<>(16);
        for (WriteOffRecordMapper recordMapper : this.writeoffRecordMappers) {
            objs.add(recordMapper.getRecordBill());
        }
        return objs;
    }

    /**
     * 更新关联关系
     */
    public void updateRecordsRelation(WriteOffTypeConfig typeConfig, Map<String, Integer> seqMap) {
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != typeConfig.getWfRecordTemplateEnum()
                || CollectionUtils.isEmpty(this.writeoffRecordMappers)) {
            return;
        }
        String recordBillType = typeConfig.getRecordNum();
        Map<String, Map<String, List<DynamicObject>>> orgToKeyToRecords = new HashMap<>(16);
        //组合记录类型+组织+来源单据类型+来源单据id作为分组键
        for (WriteOffRecordMapper recordMapper : this.writeoffRecordMappers) {
            DynamicObject record = recordMapper.getRecordBill();
            StringBuilder builder = new StringBuilder();
            DynamicObject orgObj = record.getDynamicObject("org");
            // A record with no org is grouped under a null organization key, and StringBuilder
            // appends the text "null" for it.
            String orgIdStr = (orgObj == null) ? null : String.valueOf(orgObj.getPkValue());
            builder.append(recordBillType).append(orgIdStr);

            DynamicObject billType = record.getDynamicObject("billtype");
            Long billId = Long.valueOf(record.getLong("billid"));
            String number = (billType == null) ? "" : billType.getString("number");
            builder.append(number).append(billId);
            DynamicObjectCollection entryList = record.getDynamicObjectCollection("entry");
            // Only the first entry's source bill type and id join the key; a record with no
            // entries is keyed on its header values alone.
            if (CollectionUtils.isNotEmpty(entryList)) {
                DynamicObject billTypeEntry = ((DynamicObject)entryList.get(0)).getDynamicObject("e_billtype");
                Long billIdEntry = Long.valueOf(((DynamicObject)entryList.get(0)).getLong("e_billid"));
                builder.append(billTypeEntry.getString("number")).append(billIdEntry);
            }
            // Example: record type "R", org 100, bill type "AR", bill id 5 and a first entry with
            // bill type "AP" and id 7 give the key "R100AR5AP7". Records that build the same key
            // share one sequence number.
            String key = builder.toString();
            Integer seq = seqMap.get(builder.toString());
            // A key already in seqMap, from this call or an earlier one, reuses its number at
            // once; only unseen keys are grouped by organization and key for numbering below.
            if (seq == null) {
                Map<String, List<DynamicObject>> keyToRecords = MapUtils.mapGetMapValue(orgToKeyToRecords, orgIdStr);
                MapUtils.mapGetListValue(keyToRecords, key).add(record);
            } else {
                record.set("verifyseq", seq);
            }
        }
        if (orgToKeyToRecords.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<String, List<DynamicObject>>> recordEntry : orgToKeyToRecords.entrySet()) {
            String orgIdStr = recordEntry.getKey();
            Map<String, List<DynamicObject>> keyToRecords = recordEntry.getValue();
            // One number is requested per distinct key in the organization, so keys K1 and K2
            // under org 100 draw two numbers, handed out in the map's iteration order.
            List<Integer> batchGetArApSeq = WriteSeqHelper.batchGetArApSeq(recordBillType, orgIdStr, keyToRecords.size());
            Iterator<Integer> seqIterator = batchGetArApSeq.iterator();
            for (Map.Entry<String, List<DynamicObject>> keyToRecordEntry : keyToRecords.entrySet()) {
                String key = keyToRecordEntry.getKey();
                if (!seqIterator.hasNext());
                Integer arApSeq = seqIterator.next();
                // Storing the number lets records with this key in later calls reuse it instead of
                // drawing a new one.
                seqMap.put(key, arApSeq);
                for (DynamicObject record : keyToRecordEntry.getValue()) {
                    record.set("verifyseq", arApSeq);
                }
            }
        }
    }

    public List<WriteOffRecordMapper> getWriteoffRecordMappers() {
        return this.writeoffRecordMappers;
    }

    public boolean isEmpty() {
        return this.writeoffRecordMappers.isEmpty();
    }
}
