/*
 * After write-offs of the registered types are undone, recomputes the open quantity on the export
 * declaration lines the records touched. It works only on the taxc route and resolves the quantity
 * column from the first record's write-off type. It gathers declaration lines from every record
 * entry, loads the affected declarations and sets each matched line's unwriteoffqty to its
 * quantity minus writeoffqty, then saves them. preparePropKey lists the record fields this step
 * reads for both record entities.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;

import org.apache.commons.lang.StringUtils;

public class CktsThreeBillUnWfWriteBackPlugin implements IUnWfEndWriteBackPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP,
                WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP,
                WriteOffTypeIdConst.HXLB_SCQY);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("tcetr_updownwfrecord",
                new HashSet<>(Arrays.asList("writeofftypeid", "entry.billtype",
                        "entry.billid", "entry.billentryid")));
        fieldMap.put("tcetr_wfrecord_scqy",
                new HashSet<>(Arrays.asList("writeofftypeid", "entry.billtype",
                        "entry.billid", "entry.billentryid")));
        return fieldMap;
    }

    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        // Any other route, or a null or empty list, leaves everything untouched.
        if("taxc".equals(DBRouteKey) &&
                records != null && records.size() > 0){
            // Only the first record's type picks the columns, so all records in one call are
            // treated as sharing it.
            long writeofftypeid = records.get(0).getLong("writeofftypeid_id");
            String sourceUnitCol = TaxcWriteOffUtil.getSourceUnitColByTypeId(writeofftypeid);
            // 报关单回写最终依赖数量字段
            String sourceNumCol = TaxcWriteOffUtil.getSourceNumCol(sourceUnitCol);
            // Without a quantity column no open quantity can be computed, so the whole write-back
            // fails.
            if(StringUtils.isEmpty(sourceNumCol)){
                throw new KDBizException("Can't find the number of customs declaration form fields！");
            }

            List<DynamicObject> collect = records.stream()
                    .filter(record -> record.getDynamicObjectCollection("entry") != null)
                    .flatMap(record -> record.getDynamicObjectCollection("entry").stream())
                    .filter(line -> "tdm_export_declaration".equalsIgnoreCase(line.getString("billtype_id")))
                    .collect(Collectors.toList());
            // Grouping by bill id only serves to collect the distinct declaration ids to load,
            // each once.
            Set<Object> billid = collect.stream().collect(Collectors.groupingBy(line -> line.get("billid"))).keySet();
            DynamicObject[] exports = BusinessDataServiceHelper.load(billid.toArray(new Object[billid.size()]),
                    MetadataServiceHelper.getDataEntityType("tdm_export_declaration"));
            // 报关单的entry行
            Map<Object, DynamicObject> entryMap = Arrays.stream(exports)
                    .flatMap(exportBill -> exportBill.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toMap(line -> line.getString("id"), line -> line, (oldLine, newLine) -> oldLine));
            Map<String, List<DynamicObject>> exportRecordGroup = collect.stream()
                    .collect(Collectors.groupingBy(line -> line.getString("billentryid")));// 冲销单的报关单entryid
            for(Map.Entry<String, List<DynamicObject>> entry : exportRecordGroup.entrySet()){
                DynamicObject dynamicObject = entryMap.get(entry.getKey());
                // Record lines whose entry is not on a loaded declaration are skipped.
                if(dynamicObject != null){
                    // 总数量
                    BigDecimal totalNum = dynamicObject.getBigDecimal(sourceNumCol);
                    // 已冲销数量
                    BigDecimal dbWriteoffqty = dynamicObject.getBigDecimal("writeoffqty");
                    // 未冲销数量
                    BigDecimal unWriteoffqty = totalNum.subtract(dbWriteoffqty);
                    dynamicObject.set("unwriteoffqty", unWriteoffqty);
                }
            }
            // Every loaded declaration is saved, including any with no matched line.
            SaveServiceHelper.save(exports);
        }
    }
}
