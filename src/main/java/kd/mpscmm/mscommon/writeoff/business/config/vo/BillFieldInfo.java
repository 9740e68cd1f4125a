/*
 * Builds the select field list and alias map for querying one bill, covering its header fields and
 * a single chosen entry. build creates the object and runs init once; init walks the per-entry
 * property map, where an empty key marks the header, and skips every entry other than the one
 * given. Header fields keep their plain names, entry fields are qualified with the entry key and
 * aliased to their bare name, and mapKey records each qualified entry key against that alias.
 * getFullSelectField then joins the header and entry sets into one comma list.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;

public class BillFieldInfo {

    private String billentity;
    private String entryKey;
    /**
     * 字段映射
     */
    private Map<String, String> mapKey = new HashMap(16);
    private Set<String> fields = new LinkedHashSet(16);

    private Set<String> entryField = new LinkedHashSet(16);


    /**
     * 构建单据字段信息
     */
    public static BillFieldInfo build(String billentity, String entryKey,
                                      Map<String, Map<String, IDataEntityProperty>> map, Map<String, Set<String>> refMap) {
        BillFieldInfo billFieldInfo = new BillFieldInfo(billentity, entryKey);
        billFieldInfo.init(map, refMap);
        return billFieldInfo;
    }

    private BillFieldInfo(String billentity, String entryKey) {
        this.billentity = billentity;
        this.entryKey = entryKey;
    }

    //初始化
    private void init(Map<String, Map<String, IDataEntityProperty>> map, Map<String, Set<String>> refMap) {
        for (Map.Entry<String, Map<String, IDataEntityProperty>> fieldInfo : map.entrySet()) {
            String curEntrykey = fieldInfo.getKey();
            if (StringUtils.isEmpty(curEntrykey)) {
                Collection<IDataEntityProperty> curEntryfields = fieldInfo.getValue().values();
                for (IDataEntityProperty fieldKeyProp : curEntryfields) {
                    fields.add(fieldKeyProp.getName());
                    // refMap lists referenced sub-fields per field name; with refMap {org:
                    // [number]} the header field org adds both org and org.number, and a null
                    // refMap adds only plain names.
                    if (refMap != null) {
                        Set<String> refFields = refMap.get(fieldKeyProp.getName());
                        if (refFields != null) {
                            for (String refField : refFields) {
                                fields.add(fieldKeyProp.getName() + "." + refField);
                            }
                        }
                    }
                }
            } else if (curEntrykey.equals(entryKey)) {
                Collection<IDataEntityProperty> curEntryfields = fieldInfo.getValue().values();
                // The entry key itself and its seq column are always selected for the chosen
                // entry, with seq read back under the alias seq.
                entryField.add(curEntrykey);
                mapKey.put(curEntrykey + ".seq", "seq");
                entryField.add(curEntrykey + ".seq");
                fields.add(curEntrykey + ".seq as seq");
                for (IDataEntityProperty fieldKeyProp : curEntryfields) {
                    String fieldKey = fieldKeyProp.getName();
                    String entryFieldKey = curEntrykey + "." + fieldKey;
                    // The entry id is selected as billentry.id with no alias and no mapKey entry,
                    // unlike every other entry field.
                    if ("id".equals(fieldKey)) {
                        fields.add(entryFieldKey);
                    } else {
                        mapKey.put(entryFieldKey, fieldKey);
                        entryField.add(entryFieldKey);
                        fields.add(entryFieldKey + " as " + fieldKey);

                        if (refMap != null) {
                            Set<String> refFields = refMap.get(fieldKeyProp.getName());
                            if (refFields != null) {
                                for (String refField : refFields) {
                                    String refEntryFieldkey = entryFieldKey + "." + refField;
                                    mapKey.put(refEntryFieldkey, fieldKey);
                                    entryField.add(refEntryFieldkey);
                                    fields.add(refEntryFieldkey + " as " + fieldKey + "." + refField);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取单据字段
     */
    public String getFullSelectField() {
        // Header fields come first, then entry fields; aliased and plain forms are different
        // strings, so for entry billentry with field qty both "billentry.qty as qty" and
        // "billentry.qty" appear.
        LinkedHashSet<String> fullFields = new LinkedHashSet<>();
        fullFields.addAll(this.fields);
        fullFields.addAll(this.entryField);
        return String.join(",", fullFields);
    }

    public Map<String, String> getMapKey() {
        return mapKey;
    }

    public String getBillentity() {
        return billentity;
    }

}
