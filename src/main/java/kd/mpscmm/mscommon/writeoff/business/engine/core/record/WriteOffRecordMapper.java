/*
 * Ties one record bill to the write-off objects it records, each paired with a record entry and a
 * red/blue flag. After setRecordBill and the mapping calls, initBackWrite turns each mapped object
 * that has write-back rules into write-back SQL, grouped by database route key and SQL text. It
 * also stores a JSON detail of that write-back on the record entry and queues the object in
 * needAddSnapShoot. WFRecordManager later reads the record bill, the mappings and the SQL map from
 * here.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.WriteBackSqlEntity;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.WriteBackSqlGroupEntity;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

public class WriteOffRecordMapper {
    /**
     * One element per mapping call, in call order.
     */
    private List<RecordMapping> recordMappings;
    private DynamicObject recordBill;
    /**
     * Write-off objects for which initBackWrite produced write-back data.
     */
    private List<WriteOffObjectBase> needAddSnapShoot;
    /**
     * Database route key, then SQL text, then the parameter rows for that SQL.
     */
    private Map<String, Map<String, List<Object[]>>> wfWriteBackSql;

    public WriteOffRecordMapper() {
        this.recordMappings = new ArrayList(16);
        this.needAddSnapShoot = new ArrayList(16);

        this.wfWriteBackSql = new HashMap(16);
    }

    /**
     * Same as the three-argument form with the red/blue flag set to false.
     */
    public void mapping(WriteOffObjectBase writeOffObject, DynamicObject recordEntry) {
        RecordMapping recordMapping = new RecordMapping(writeOffObject, recordEntry, Boolean.valueOf(false));
        this.recordMappings.add(recordMapping);
    }

    public void mapping(WriteOffObjectBase writeOffObject, DynamicObject recordEntry, Boolean isRedBlue) {
        RecordMapping recordMapping = new RecordMapping(writeOffObject, recordEntry, isRedBlue);
        this.recordMappings.add(recordMapping);
    }

    public void initBackWrite(WriteOffTypeConfig typeConfig, WriteBackConfig writeBackConfig) {
        // Without a write-back config nothing is generated, so the SQL map and snapshot list stay
        // empty.
        if (writeBackConfig == null) {
            return;
        }
        List<RecordMapping> recordMappings = getRecordMappings();
        for (RecordMapping recordMapping : recordMappings) {
            WriteOffObjectBase writeOffObject = recordMapping.getWriteOffObject();
            if (writeOffObject == null)
                continue;
            // The bill config is found by the primary key of the object's bill entity, and its
            // alias selects the write-back rules. A bill with no rules is skipped entirely: no
            // SQL, no detail tag and no snapshot entry.
            WriteOffBillConfig writeOffBillConfig = typeConfig.getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
            String billAlias = writeOffBillConfig.getBillAlias();

            List<WriteBackRuleConfig> backRuleConfigs = writeBackConfig.getBackRuleConfigsByAlias(billAlias);
            if (CollectionUtils.isEmpty(backRuleConfigs)) {
                continue;
            }
            EntryBackWriteOffDetail entryDetail = new EntryBackWriteOffDetail();
            DynamicObject recordEntry = recordMapping.getRecordEntry();
            // The route key of the object's bill entity type decides which database the generated
            // SQL is filed under.
            String dbRouteKey = writeOffObject.getWFBillEntityType().getDBRouteKey();
            List<WriteBackSqlEntity> backWriteBillSqls = entryDetail.backWriteBill(writeOffObject, backRuleConfigs, recordEntry, recordMapping.getRedBlue());
            WriteBackSqlGroupEntity groupEntitty = new WriteBackSqlGroupEntity(writeBackConfig, billAlias, backWriteBillSqls);
            Map<String, Object[]> genSqlAndParam = groupEntitty.genSqlAndParam();
            // Each generated SQL adds one parameter row to its list, so objects that produce the
            // same SQL on the same database are batched together.
            Map<String, List<Object[]>> sqlToParams = MapUtils.mapGetMapValue(this.wfWriteBackSql, dbRouteKey);
            for (Map.Entry<String, Object[]> genSqlAndParamEntry : genSqlAndParam.entrySet()) {
                MapUtils.mapGetListValue(sqlToParams, genSqlAndParamEntry.getKey()).add(genSqlAndParamEntry.getValue());
            }

            // Entry name and main field are set after backWriteBill but before serialization, so
            // both appear in the stored JSON.
            String name = writeOffObject.getMainFieldEntityType().getName();
            entryDetail.setEntryName(name);
            entryDetail.setMainField(WriteOffObjectManager.getWriteOffMainFiledName(writeOffObject));
            // The left-right template keeps the details of main and assisting objects in separate
            // fields of the entry, chosen by getMainWriteOff.
            if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
                String entryDetailString = JSONObject.toJSONString(entryDetail);
                if (writeOffObject.getMainWriteOff()) {
                    recordEntry.set("mainwfinfo_tag", entryDetailString);
                } else {
                    recordEntry.set("asswfinfo_tag", entryDetailString);
                }
            } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {

                String entryDetailString = JSONObject.toJSONString(entryDetail);
                recordEntry.set("wfinfo_tag", entryDetailString);
            } else {
                // In the remaining template, an entry with no parent is the record head itself.
                // Its existing head detail JSON is parsed, given this entry detail and written
                // back. Child entries get the detail in wfinfo_tag, as in the up-down case.
                if (recordEntry.getParent() == null) {
                    String headWfInfoTag = recordEntry.getString("headwfinfo_tag");
                    BackWriteOffDetail backWriteOffDetail = (BackWriteOffDetail) JSONObject.parseObject(headWfInfoTag, BackWriteOffDetail.class);

                    backWriteOffDetail.setDetail(entryDetail);
                    String headDetailString = JSONObject.toJSONString(backWriteOffDetail);
                    recordEntry.set("headwfinfo_tag", headDetailString);
                } else {
                    String entryDetailString = JSONObject.toJSONString(entryDetail);
                    recordEntry.set("wfinfo_tag", entryDetailString);
                }
            }
            // Only objects that reach this point, meaning they had write-back rules, are queued
            // for snapshots.
            this.needAddSnapShoot.add(writeOffObject);
        }
    }


    public Map<String, Map<String, List<Object[]>>> getWfWriteBackSql() {
        return this.wfWriteBackSql;
    }

    public List<WriteOffObjectBase> getNeedAddSnapShoot() {
        return this.needAddSnapShoot;
    }

    public List<RecordMapping> getRecordMappings() {
        return this.recordMappings;
    }

    public DynamicObject getRecordBill() {
        return this.recordBill;
    }

    public void setRecordBill(DynamicObject recordBill) {
        this.recordBill = recordBill;
    }

}
