/*
 * Collects the bills generated automatically during write-off, grouped in autoBillMap by entity
 * name, and can fold bills that come from the same upstream bill into one bill when the type
 * config turns merging on. addAutoBillObjs and addAutoBill fill autoBillMap, and only addAutoBill,
 * with merging on, also fills the two merge maps through buildAutoBillEntryId. autoBill keeps the
 * first generated bill for each upstream-bill key, and autoBillHeadMapping maps every generated
 * bill's key to that first bill. mergeAutoBill is meant to run after all additions: it appends
 * each later bill's "billentry" rows to its first bill and drops the later bill from the list.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自动生成单据集合上下文对象
 */
public class AutoBillContext extends AbstractWriteOffTypeContext {
    private static final Log logger = LogFactory.getLog(AutoBillContext.class);
    /**
     * 自动生成的的单据，key:entityname,value:List<单据>
     */
    private Map<String, List<DynamicObject>> autoBillMap;
    /**
     * 合并自动生成单据，key:上游单据标识
     */
    @Deprecated
    private Map<String, DynamicObject> autoBill;
    /**
     * 合并的单据汇总
     */
    @Deprecated
    private Map<String, DynamicObject> autoBillHeadMapping;

    /**
     * All three maps start empty; the numbers are only initial capacities.
     */
    public AutoBillContext(WriteOffTypeConfig typeConfig) {
        super(typeConfig);
        this.autoBillMap = new HashMap<>(8);
        this.autoBill = new HashMap<>(16);
        this.autoBillHeadMapping = new HashMap<>(16);
    }

    /**
     * 添加自动生成单据
     */
    public void addAutoBillObjs(List<DynamicObject> autobills) {
        // Each bill is appended under the name of its own runtime entity type; the merge maps are
        // not touched here, so these bills take no part in merge bookkeeping.
        for (DynamicObject autoBill : autobills) {
            String billEntity = autoBill.getDataEntityType().getName();
            MapUtils.mapGetListValue(this.autoBillMap, billEntity).add(autoBill);
        }
    }

    /**
     * 添加自动生成单据，逐笔处理
     */
    @Deprecated
    public void addAutoBill(List<GeneratorBillWf> generateBills) {
        for (GeneratorBillWf generateBill : generateBills) {
            List<AutoBill> autoBillList = generateBill.getAutoBillList();
            for (AutoBill autoBill : autoBillList) {
                List<DynamicObject> bills = autoBill.getAutoBill();
                // AutoBill entries with a null or empty bill list are skipped, so they reach
                // neither autoBillMap nor the merge maps.
                if (bills == null || bills.size() == 0) {
                    continue;
                }
                String billType = autoBill.getBillType();
                // Here the grouping key is the AutoBill's bill type, not the entity name read from
                // each bill as in addAutoBillObjs.
                List<DynamicObject> billset = this.autoBillMap.get(billType);
                if(billset == null) {
                    billset = new ArrayList<>(16);
                    this.autoBillMap.put(billType, billset);
                }
                billset.addAll(bills);
                // Merge bookkeeping runs per AutoBill, after its bills are already in autoBillMap.
                if (this.getTypeConfig().isMergeAutoBill()) {
                    buildAutoBillEntryId(autoBill);
                }
            }
        }
    }


    /**
     * 构建生成单据id
     */
    private void buildAutoBillEntryId(AutoBill autoBill) {
        List<DynamicObject> autoBillObjs = autoBill.getAutoBill();
        if (CollectionUtils.isEmpty(autoBillObjs)) {
            return;
        }
        // 获取具体单据配置信息
        List<WriteOffBillConfig> billConfigs = this.getTypeConfig().getBillConfigs();
        // Picks the first bill config whose alias equals the AutoBill's bill type key.
        WriteOffBillConfig writeOffBillConfig = billConfigs.stream().filter(n -> n.getBillAlias().equals(autoBill.getBillTypeKey())).findFirst().orElse(null);
        WriteOffColumnConfig writeOffColumnConfig = writeOffBillConfig.getWriteOffColumnConfig();
        if (writeOffColumnConfig == null) {
            throw new KDBizException(EngineLang.mergeValidateFail());
        }
        // The main-field entry of that config is what BotpLinkHelper.buildUpBillId uses to build
        // the upstream-bill key for each generated bill.
        String mainFieldEntry = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
        // 逐个处理生成单据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(autoBill.getBillType());
        for (DynamicObject autoBillObj : autoBillObjs) {
            String srcBillKey = BotpLinkHelper.buildUpBillId(autoBillObj, mainFieldEntry);
            DynamicObject mergeAutoBill = this.autoBill.get(srcBillKey);
            String autoBillKey = CommonUtils.getWfBillKey(dataEntityType.getName(), autoBillObj.getPkValue());
            // 不为空则代表已经存在，需要合并处理
            if (mergeAutoBill != null) {
                this.autoBillHeadMapping.put(autoBillKey, mergeAutoBill);
            } else {
                this.autoBill.put(srcBillKey, autoBillObj);
                this.autoBillHeadMapping.put(autoBillKey, autoBillObj);
            }
        }
    }

    /**
     * 合并操作
     */
    public Map<String, List<DynamicObject>> mergeAutoBill() {
        // With merging off, or nothing recorded for merging, the map is returned unchanged.
        if (!this.getTypeConfig().isMergeAutoBill() || this.autoBillHeadMapping.isEmpty()) {
            return this.autoBillMap;
        }

        for (Map.Entry<String, List<DynamicObject>> map : this.autoBillMap.entrySet()) {
            List<DynamicObject> value = map.getValue();
            String key = map.getKey();
            Iterator<DynamicObject> iterator = value.iterator();

            while (iterator.hasNext()) {
                DynamicObject dyna = iterator.next();
                String wfBillKey = CommonUtils.getWfBillKey(key, dyna.getPkValue());

                DynamicObject mergeAutoBill = this.autoBillHeadMapping.get(wfBillKey);
                // The first bill of a group maps to itself, so it stays in the list as the merge
                // target.
                if (dyna.getPkValue().equals(mergeAutoBill.getPkValue())) {
                    continue;
                }
                dealAutoBillEntry(mergeAutoBill,dyna);
                // Removing through the iterator shrinks the list held in autoBillMap without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        return this.autoBillMap;
    }

    private void dealAutoBillEntry(DynamicObject sourceBill, DynamicObject autoBill) {
        // Guards against appending a bill's rows onto itself.
        if (sourceBill.getPkValue().equals(autoBill.getPkValue())) {
            return;
        }
        DynamicObjectCollection sourceBillEntry = sourceBill.getDynamicObjectCollection("billentry");
        DynamicObjectCollection billentry = autoBill.getDynamicObjectCollection("billentry");
        // The rows of the later bill are appended to the first bill's "billentry" collection.
        sourceBillEntry.addAll(billentry);
    }

    /**
     * The getters hand out the internal maps themselves, so changes made by callers show up in
     * this context.
     */
    public Map<String, DynamicObject> getAutoBill() {
        return autoBill;
    }

    public Map<String, DynamicObject> getAutoBillHeadMapping() {
        return autoBillHeadMapping;
    }

    public Map<String, List<DynamicObject>> getAutoBillMap() {
        return autoBillMap;
    }
}
