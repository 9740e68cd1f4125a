/*
 * Supports cascade deletion when a write-off is undone. collectAutoGenBillSet reads the bills that
 * a write-off record generated and groups their ids under a key built by buildKey from the
 * write-off type and the BOTP rule. canDelete then checks whether those bills still meet a rule's
 * serialized filter condition. Callers are expected to look up the filter for each key before
 * calling canDelete with the grouped ids.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 关闭核销流程时联动删除的逻辑
 */
public class AutoGenBillHelper {

    /**
     * Joins the two parts with '#'. For example, type 100 and rule "r1" give "100#r1"; a null rule
     * id becomes the text "null", giving "100#null".
     */
    public static String buildKey(Long wfTypeId, String botpRuleId){
        return wfTypeId + "#" + botpRuleId;
    }

    /**
     * Returns a map from type#rule key to the generated bill ids. It is empty when the record is
     * null, has no parsed write-off detail, or has no auto-generation entries.
     */
    public static Map<String, Set<Long>> collectAutoGenBillSet(DynamicObject record){
        Map<String, Set<Long>> resultMap = new HashMap<>(4);
        if(null == record){
            return resultMap;
        }
        // Precondition: the record must have writeofftypeid loaded; its primary key is used as the
        // type part of every key.
        DynamicObject wfType = record.getDynamicObject("writeofftypeid");
        Long wfTypeId = (Long)wfType.getPkValue();

        BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(record);
        if(null == backWriteOffDetail){
            return resultMap;
        }
        List<BackWriteOffDetail.AutoGeneration> autoGenBillList = backWriteOffDetail.getAutoList();
        if(CollectionUtils.isEmpty(autoGenBillList)){
            return resultMap;
        }
        for(BackWriteOffDetail.AutoGeneration autoGenBill : autoGenBillList){
            String botpRuleId = autoGenBill.getBotpRule();
            String key = buildKey(wfTypeId,  botpRuleId);
            // Creates the set on first use for each key. A bill listed twice under the same rule
            // is stored once because the collection is a set.
            Set<Long> autoBillIds = resultMap.get(key);
            if(null == autoBillIds){
                autoBillIds = new HashSet<>(2);
                resultMap.put(key, autoBillIds);
            }
            autoBillIds.add(autoGenBill.getBillId());
        }
        return resultMap;
    }


    /**
     * 校验受影响的生成业务单据是否能够删除
     * @return 可以删除返回true, 否则返回false
     */
    public static boolean canDelete(String entityName, String filterString, Collection<Long> billIds) {
        // A blank filter means the rule sets no condition, so the bills are treated as deletable
        // without any query.
        if(StringUtils.isBlank(filterString)){
            return true;
        }
        //根据billIds过滤一下，如果查不到，返回true
        QFilter idFilter = new QFilter("id", "in", billIds);
        List<Object> dbIds = QueryServiceHelper.queryPrimaryKeys(entityName, idFilter.toArray(), null, -1);
        // None of the given bills exist any more, so there is nothing left to block the delete.
        if(CollectionUtils.isEmpty(dbIds)){
            return true;
        }
        CRCondition condition = SerializationUtils.fromJsonString(filterString, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        List<QFilter> filters = new ArrayList<QFilter>(2);
        // Only the filter condition part of the CRCondition is applied here; when it is absent,
        // the second query only rechecks existence.
        if(null != filterCondition){
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition);
            fb.buildFilter();
            filters.add(fb.getQFilter());
        }
        filters.add(new QFilter("id", "in", dbIds));
        List<Object> matchDbIds = QueryServiceHelper.queryPrimaryKeys(entityName, filters.toArray(new QFilter[0]), null, -1);
        // Deletable only if every bill that still exists also satisfies the filter. For example, 3
        // existing ids with 2 matching gives 2 != 3, so the result is false.
        return matchDbIds.size() == dbIds.size();
    }


}
