package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxUnWriteOffService;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 描述: <br>
 * 销账反写上下文参数
 *
 */
public class BackWfKdtxParamHolder {
    private static final Log logger = LogFactory.getLog(BackWfKdtxParamHolder.class);
    /**
     * 销账反写使用的sql数据集合
     */
    private Map<String, Map<String, List<Object[]>>> sqlListMap = new HashMap<>(16);
    /**
     * 销账记录单数据集合(按照销账类型分割)
     */
    private Map<Long, List<DynamicObject>> recordMap = new HashMap<>(16);
    /**
     * 自动生成单据集合
     */
    private List<DeleteAutoBill> deleteAutoBills = new ArrayList<>(16);

    /**
     * kdtx 业务单据标识(类型#主键)
     */
    private Set<String> businessInfos = new HashSet<>(16);

    /**
     * 销账类型数据集合
     */
    private Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);

    /**
     * 撤销销账日志类
     */
    private UnWriteOffLog unWriteOffLog = null;
    /**
     * 反写插件扩展集合
     */
    private UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();

    /**
     * 销账参数
     */
    private WriteOffParamManager writeOffParamManager;

    /**
     * Record lock keys passed to the service in exectKdtx; null until setWfRecordSeqLocks is
     * called.
     */
    private Set<String> wfRecordSeqLocks;

    /**
     * 事物销账中需要使用
     */
    private String selectFields;

    /**
     * 销账记录单据模板类型
     */
    private WriteoffTemplateTypeEnum wfRecordTemplateEnum;

    /**
     * The template type is fixed for the holder's lifetime and is read only by backPluginSql to
     * choose which entry tag fields to clear.
     */
    public BackWfKdtxParamHolder(WriteoffTemplateTypeEnum wfRecordTemplateEnum) {
        this.wfRecordTemplateEnum = wfRecordTemplateEnum;
    }

    /**
     * 执行一致性接口
     */
    public void doKdtx() {
        // Inside an existing transaction the work joins it, so commit or rollback is left to the
        // caller's transaction.
        if (TX.inTX()) {
            exectKdtx();
        } else {
            // Otherwise a new transaction is opened, and try-with-resources closes its handle when
            // the block ends.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    exectKdtx();
                } catch (Exception e) {
                    // Marking rollback before rethrowing makes closing the handle discard the
                    // work, while the original exception still reaches the caller.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Order matters: business keys and plugin SQL must exist before the service runs. Auto bills
     * are deleted first, and plugins see the records before the records are deleted. Bill balances
     * are rolled back last, from the merged sqlListMap.
     */
    private void exectKdtx() {
        long start = System.currentTimeMillis();
        // 处理 kdtx 反写单使用
        buildBusinessKeys();
        // 一致性接口
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(unWriteOffLog, businessInfos, wfTypeMap
                , false, false);
        // Only this plain path passes the record lock keys and select fields to the service.
        service.setWfRecordSeqLocks(getWfRecordSeqLocks());
        service.setSelectFields(getSelectFields());
        // 将销账记录各类标记进行清空
        backPluginSql();
        // 删除自动生成的单据
        service.deleteAutoGeneBillService(deleteAutoBills);
        // 反写单据前插件执行
        service.kdtxUnWfPlugin(recordMap);
        // 调用接口删除销账记录
        service.kdtxDeleteWriteOffRecord(recordMap);
        // 撤销销账反写单据表
        service.kdtxBackWriteBill(sqlListMap, recordMap);
        // The elapsed time covers the whole reversal, including every service call, and is only
        // logged.
        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间exectKdtx:" + (end - start) + "ms");
    }

    /**
     * 执行负数事务接口
     */
    public void doCaKdtx(Map<String, Object> paramMap) {
        logger.info("执行BackWfKdtxParamHolder.doCaKdtx");
        // Same transaction handling as doKdtx: join an open transaction, else run in a new one
        // that is marked for rollback on any exception.
        if (TX.inTX()) {
            logger.info("执行BackWfKdtxParamHolder.doCaKdtx.inTx");
            exectCaKdtx(paramMap);
        } else {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    exectCaKdtx(paramMap);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        logger.info("执行doCaKdtx完成");
    }

    /**
     * In the negative variant, balances are adjusted before the negative write-off records are
     * created, with paramMap passed through. Plugins run last, after both steps, and records are
     * not deleted on this path.
     */
    private void exectCaKdtx(Map<String, Object> paramMap) {
        long start = System.currentTimeMillis();
        // 处理 kdtx 反写单使用
        buildBusinessKeys();
        // 一致性接口
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(unWriteOffLog, businessInfos, wfTypeMap
                , true, false);
        // 将销账记录各类标记进行清空
        backPluginSql();
        // 删除自动生成的单据
        service.deleteAutoGeneBillService(deleteAutoBills);
        // 正常的余额调整
        service.kdtxBackWriteBill(sqlListMap, recordMap);
        // 创建负的销账记录
        service.kdtxCaWriteOffRecord(recordMap, paramMap);
        // 反写单据插件执行
        service.kdtxUnWfPlugin(recordMap);
        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间exectCaKdtx:" + (end - start) + "ms");
    }

    /**
     * 构建kdtx 反写单据编码
     */
    private void buildBusinessKeys() {
        // Every record of every type group contributes a key. Repeats fall away in the set, so a
        // record added twice or a second call adds nothing new.
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            List<DynamicObject> recordList = record.getValue();
            for (DynamicObject recordBill : recordList) {
                String recordType = recordBill.getDataEntityType().getName();
                // The key is the entity name, '#', then the primary key; for example, an entity
                // named x with primary key 100 gives x#100.
                businessInfos.add(recordType + '#' + recordBill.getPkValue());
            }
        }
    }

    /**
     * 汇总插件反写sql并清空销账记录上的标记
     */
    private void backPluginSql() {
        // Runs once per write-off type group. The config comes from wfTypeMap, so a group whose id
        // was never registered with addWfType gets a null config here.
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> records = entry.getValue();

            // 构建插件反写sql
            Map<String, Map<String, List<Object[]>>> stringMapMap = getUnWfPluginExtFactory().buildBackSql(records, getWfType(wfTypeId));
            // Plugin SQL is built even for an empty group and merged into sqlListMap, which the
            // service later runs together with SQL added through addSql.
            CommonUtils.buildSqlMap(sqlListMap, stringMapMap);

            // Null or empty groups skip only the tag clearing.
            if (ObjectUtils.isEmpty(records)) {
                continue;
            }
            // 清空表头及分录上的标记，分录标记字段按模板类型区分
            for (DynamicObject record : records) {
                // Tags are cleared on the in-memory records that are then passed to the service;
                // nothing is saved in this method.
                record.set("headwfinfo_tag", "");
                DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
                for (DynamicObject recordEntry : recordEntries) {
                    // Left-right entries carry two tag fields, while up-down and main-assist
                    // entries carry one. Entries of any other template type keep their tags, and
                    // only the header tag is cleared.
                    if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfRecordTemplateEnum) {
                        recordEntry.set("mainwfinfo_tag", "");
                        recordEntry.set("asswfinfo_tag", "");
                    } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfRecordTemplateEnum
                            || WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfRecordTemplateEnum) {
                        recordEntry.set("wfinfo_tag", "");
                    }
                }
            }
        }
    }

    /**
     * Groups parameter rows by route key, then by statement text, so identical statements batch
     * together. For example, two calls with route r and statement s, with rows p1 and p2, give {r:
     * {s: [p1, p2]}}. Rows are appended without de-duplication.
     */
    public void addSql(String dbRouteKey, String sql, Object[] param) {
        Map<String, List<Object[]>> stringListMap = sqlListMap.get(dbRouteKey);
        if (stringListMap == null) {
            stringListMap = new HashMap<>(16);
        }
        List<Object[]> objects = stringListMap.get(sql);
        if (objects == null) {
            objects = new ArrayList<>(16);
        }
        objects.add(param);
        // The put calls are needed because a freshly created list or map is not yet in sqlListMap;
        // for existing ones they change nothing.
        stringListMap.put(sql, objects);
        sqlListMap.put(dbRouteKey, stringListMap);

    }

    /**
     * A later config with the same id replaces the earlier one.
     */
    public void addWfType(WriteOffTypeConfig typeConfig) {
        wfTypeMap.put(typeConfig.getId(), typeConfig);
    }

    public void addAutoBill(DeleteAutoBill autoBill) {
        deleteAutoBills.add(autoBill);
    }

    /**
     * Records are grouped only by the config id, and the config itself is not stored, so addWfType
     * must also be called for it.
     */
    public void addWfRecord(DynamicObject record, WriteOffTypeConfig config) {
        List<DynamicObject> longListMap = recordMap.get(config.getId());
        if (longListMap == null) {
            longListMap = new ArrayList<>(16);
        }
        longListMap.add(record);
        recordMap.put(config.getId(), longListMap);
    }

    private WriteOffTypeConfig getWfType(Long typeId) {
        return wfTypeMap.get(typeId);
    }

    public Map<String, Map<String, List<Object[]>>> getSqlListMap() {
        return sqlListMap;
    }

    public List<DeleteAutoBill> getDeleteAutoBills() {
        return deleteAutoBills;
    }

    public Map<Long, List<DynamicObject>> getRecordMap() {
        return recordMap;
    }

    public UnWfPluginExtFactory getUnWfPluginExtFactory() {
        return unWfPluginExtFactory;
    }

    public BackWfKdtxParamHolder setUnWfPluginExtFactory(UnWfPluginExtFactory unWfPluginExtFactory) {
        this.unWfPluginExtFactory = unWfPluginExtFactory;
        return this;
    }

    public WriteOffParamManager getWriteOffParamManager() {
        return writeOffParamManager;
    }

    public BackWfKdtxParamHolder setWriteOffParamManager(WriteOffParamManager writeOffParamManager) {
        this.writeOffParamManager = writeOffParamManager;
        return this;
    }

    /**
     * Replaces the whole map, discarding configs added earlier with addWfType; later addWfType
     * calls write into the given map.
     */
    public void setWfTypeMap(Map<Long, WriteOffTypeConfig> wfTypeMap) {
        this.wfTypeMap = wfTypeMap;
    }

    public void setUnWriteOffLog(UnWriteOffLog unWriteOffLog) {
        this.unWriteOffLog = unWriteOffLog;
    }

    public void setWfRecordSeqLocks(Set<String> wfRecordSeqLocks) {
        this.wfRecordSeqLocks = wfRecordSeqLocks;
    }

    public Set<String> getWfRecordSeqLocks() {
        return wfRecordSeqLocks;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
