/*
 * Reads the configured extra load fields for bill entities from msmod_loadbillfield in a single
 * query, grouped by entity key. Each configured field is added, along with one dotted path for
 * each of its comma-separated related fields.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * Stateless helper; every call queries the configuration again and keeps nothing cached.
 */
public class BillSelectFieldLoadHelper {

    /**
     * Returns null when the entity has no configuration rows, because the map then has no entry
     * for that key.
     */
    public static Set<String> loadFields(String entityKey){
        Map<String, Set<String>> fields = loadFields(Collections.singletonList(entityKey));
        return fields.get(entityKey);

    }

    public static Map<String, Set<String>> loadFields(List<String> entityKeyList){
        Map<String, Set<String>> entityConfigedFields = new HashMap<>(16);
        QFilter qfilter = new QFilter("billentity", "in", entityKeyList);
        DynamicObjectCollection billFieldInfos = QueryServiceHelper.query("msmod_loadbillfield",
                "billentity, entryentity.fieldkey,entryentity.reffield", qfilter.toArray());
        // Each result row holds one configured entry line, so an entity's fields build up across
        // rows.
        for(DynamicObject fieldConfig : billFieldInfos){

            String billEntity = fieldConfig.getString("billentity");
            String fieldKey = fieldConfig.getString("entryentity.fieldkey");
            Set<String> configFields = MapUtils.mapGetSetValue(entityConfigedFields, billEntity);
            configFields.add(fieldKey);
            //获取关联字段
            String reffield = fieldConfig.getString("entryentity.reffield");
            if(StringUtils.isNotEmpty(reffield)){
                // Splits on commas with no trimming. For example, fieldKey material with reffield
                // "number,name" adds "material.number" and "material.name".
                String[] reffields = reffield.split(",");
                for(String field : reffields){
                    configFields.add(fieldKey + "." + field);
                }
            }
        }
        return entityConfigedFields;

    }


}
