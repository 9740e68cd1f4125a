/*
 * Queries bill rows using a field list built from the configured field info. Where those fields
 * can point at suppliers or customers, it swaps each such id for its master id. queryBillData runs
 * one query and collects every value from those fields. It then looks the values up in bd_supplier
 * and bd_customer and writes each masterid it finds back onto the row. Values with no match stay
 * as they were.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;

public class BillDataSource {
    private static final Log logger = LogFactory.getLog(BillDataSource.class);


    private BillFieldInfoManager fieldInfos = null;

    public BillDataSource(BillFieldInfoManager fieldInfos) {
        this.fieldInfos = fieldInfos;
    }

    public DynamicObjectCollection queryBillData(String entity, String entryKey, QFilter filter) {
        // Turns the single filter into an array and delegates to the array form.
        return queryBillData(entity, entryKey, filter.toArray());
    }

    public DynamicObjectCollection queryBillData(String entity, String entryKey, QFilter[] filter) {
        String buildSelectField = fieldInfos.buildSelectField(entity, entryKey);

        logger.info("查询单据" + entity + "，字段信息：" + buildSelectField);
        DynamicObjectCollection result = QueryServiceHelper.query(entity,
                buildSelectField, filter);

        //获取可能是供应商、客户的字段
        List<String> itemClassInfo = fieldInfos.getItemClassInfo(entity, entryKey);

        if (!itemClassInfo.isEmpty()) {
            //如果查询的数据中包含的供应商、客户需要使用主数据id，就查询这些数据的主数据
            logger.info("查询单据" + entity + "数据，加载多类别基础资料中供应商、客户数据：" + itemClassInfo);
            // The set removes duplicates, so an id shared by many rows is looked up only once.
            Set<Object> ids = new HashSet<>(16);
            for (DynamicObject row : result) {
                for (String itemClassProp : itemClassInfo) {
                    ids.add(row.get(itemClassProp));
                }
            }
            Map<Object, Object> idToMasterId = new HashMap<>(16);
            // 目前仅支持供应商、客户
            idToMasterId.putAll(loadMasterInfo("bd_supplier", ids));
            // Customer results are added after supplier ones, so if an id were found in both, the
            // customer master id would win.
            idToMasterId.putAll(loadMasterInfo("bd_customer", ids));

            for (DynamicObject row : result) {
                for (String itemClassProp : itemClassInfo) {
                    Object masterid = idToMasterId.get(row.get(itemClassProp));
                    if (masterid != null) {
                        // Overwrites the value in place, so callers find master ids in the same
                        // field that held the original id.
                        row.set(itemClassProp, masterid);
                    }
                }
            }
        }

        return result;
    }

    private Map<Object, Object> loadMasterInfo(String entity, Set<Object> ids) {
        Map<Object, Object> idToMasteriD = new HashMap<>(16);
        // Reads only id and masterid for the collected ids through the cache-backed loader; ids
        // that do not belong to this entity return no row.
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entity, "id,masterid", new QFilter("id", "in", ids).toArray());
        for (DynamicObject data : datas.values()) {
            idToMasteriD.put(data.get("id"), data.get("masterid"));
        }
        return idToMasteriD;
    }
}
