/*
 * Shared fixtures for write-off tests. Static helpers persist base data such as generic rows,
 * bill-to-record mappings, match rules, scheme settings and bills, and fill the write-off type
 * form. They start a manual write-off through the WriteOffService business service and undo it
 * with the unwriteoff operation. The data builders save at once; openType and addBill only fill
 * form values, and writeBackRule stays unsaved until the caller saves it. Varargs are read in
 * fixed-size groups, so a length that is not a multiple of the group size throws
 * ArrayIndexOutOfBoundsException.
 */
package kd.mpscmm.mscommon.writeoff;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/**
 * 测试用的基础数据：按字段值保存一行，单据到核销记录的通用映射；在字段树页面上选字段。
 * 核销测试的共同步骤：在核销类别页面上建类别，匹配规则、反写规则与流程核销配置，单据，
 * 经 WriteOffService 手工核销，在核销记录上反核销。
 */
public final class TestData {

    /**
     * Private, so the class cannot be instantiated from outside.
     */
    private TestData() {
    }

    /** 新建并保存一行实体数据（字段、值依次给出），返回其主键 */
    public static Object save(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // keyValues alternate field and value: save("x", "number", "A", "name", "B") sets two
        // fields, and an odd count fails on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row.getPkValue();
    }

    /** 单据到左右结构核销记录（test_lrwfrecord）的启用的通用映射 */
    public static Object mapping(String number, String bill) {
        return save("sbs_billfieldmapping", "number", number, "sourcebill", bill, "targetobj", "test_lrwfrecord",
                "isenable", Boolean.TRUE);
    }

    /** 点字段名称，在弹出的字段树页面上选中一个字段并返回；返回页面所列字段的标识 */
    public static List<String> pickField(FormView view, String nameKey, String fieldKey) {
        // Clicking the name field is expected to show the field tree; the last entry of
        // getShownForms is taken as that most recent popup.
        view.click(nameKey);
        List<FormShowParameter> shown = view.getShownForms();
        FormView page = FormView.open(shown.get(shown.size() - 1));
        // The tree arrives as JSON in the treenodes custom parameter and is deserialized into a
        // TreeNode root.
        TreeNode root = SerializationUtils.fromJsonString(
                (String) page.getFormShowParameter().getCustomParams().get("treenodes"), TreeNode.class);
        List<String> offered = new ArrayList<>();
        // Only two levels are walked: the root's children are entities and their children are
        // fields, so deeper nodes are neither offered nor pickable.
        for (TreeNode entity : root.getChildren()) {
            for (TreeNode field : entity.getChildren()) {
                offered.add(field.getId());
                // There is no break: every field id is recorded, and a match returns a one-element
                // JSON array of id and text to the parent; if nothing matches, nothing is returned
                // before the page closes.
                if (field.getId().equals(fieldKey)) {
                    JSONObject node = new JSONObject();
                    node.put("id", field.getId());
                    node.put("text", field.getText());
                    page.returnDataToParent(new JSONArray(Collections.<Object>singletonList(node)));
                }
            }
        }
        page.close();
        return offered;
    }

    /**
     * 单据到某种核销记录的启用的映射，字段映射依次给出（单据字段、记录字段）；
     * 单据字段以 = 开头的按其后的公式取值（如 =curdata 取本次核销数）
     */
    public static Object mapping(String number, String bill, String record, String... cols) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        map.set("number", number);
        map.set("sourcebill", bill);
        map.set("targetobj", record);
        map.set("isenable", Boolean.TRUE);
        // cols come in pairs (bill field, record field). With "=curdata", "qty" the record column
        // qty gets selectvalue 1 and formula_tag {"expression":"curdata"}. With "qty", "qty" it
        // gets selectvalue 0 and sourcebillcol qty.
        for (int i = 0; i < cols.length; i += 2) {
            DynamicObject col = map.getDynamicObjectCollection("colsmap").addNew();
            col.set("targetobjcol", cols[i + 1]);
            if (cols[i].startsWith("=")) {
                JSONObject formula = new JSONObject();
                formula.put("expression", cols[i].substring(1));
                col.set("selectvalue", "1");
                col.set("formula_tag", formula.toJSONString());
            } else {
                col.set("sourcebillcol", cols[i]);
                col.set("selectvalue", "0");
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {map});
        return map.getPkValue();
    }

    /** 给一行设数值字段（字段、数值依次给出） */
    public static void set(DynamicObject row, String... keyValues) {
        // Values are strings parsed by new BigDecimal, so set(row, "qty", "10") stores 10, and
        // non-numeric text throws NumberFormatException.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set(keyValues[i], new BigDecimal(keyValues[i + 1]));
        }
    }

    /** 打开核销类别页面，填编码、左右结构、核销记录与名称 */
    public static FormView openType(String number, String record, String name) {
        // A null id leaves the new type's key untouched.
        return openType(null, number, record, name);
    }

    /** 打开核销类别页面，预置的核销类别先给出主键，再填编码、左右结构、核销记录与名称 */
    public static FormView openType(Object id, String number, String record, String name) {
        FormView view = FormView.open("msmod_writeofftype");
        if (id != null) {
            // The key is put on the data entity directly rather than through setValue, before any
            // other field is filled.
            view.getModel().getDataEntity().set("id", id);
        }
        view.setValue("number", number, -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", record, -1);
        view.setValue("name", name, -1);
        return view;
    }

    /** 在核销类别页面上加一行参与核销的单据，取单据字段为核销主字段 */
    public static void addBill(FormView view, int row, Object alias, Object mapping, String field) {
        // row must equal the index of the writeoffbillentry row just added, because addEntryRow's
        // result is not used for it; calls therefore go 0, 1, 2 in order.
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, row);
        view.setValue("wfmapping", mapping, row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        // The subentry row index is taken from addEntryRow, and only the field key is filled, not
        // its display name.
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", field, fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
    }

    /** 匹配规则：来源单据字段与目标单据字段相等；字段名称给出时一并填上；已保存 */
    public static DynamicObject matchRule(String number, Object typeId, Object src, Object target, String srcField,
            String srcName, String targetField, String targetName) {
        // Delegates with a null id and exactly one condition group of four strings.
        return presetMatchRule(null, number, typeId, src, target, srcField, srcName, targetField, targetName);
    }

    /**
     * 匹配规则（给出主键时为预置规则）：来源单据字段与目标单据字段依次相等
     * （来源字段、名称、目标字段、名称，名称给出时才填）；已保存
     */
    public static DynamicObject presetMatchRule(Object id, String number, Object typeId, Object src, Object target,
            String... conditions) {
        DynamicObject matchRule = BusinessDataServiceHelper.newDynamicObject("msmod_matchrule");
        // Only a non-null id is copied onto the rule; otherwise the id stays as newDynamicObject
        // created it.
        if (id != null) {
            matchRule.set("id", id);
        }
        matchRule.set("number", number);
        matchRule.set("writeofftype", typeId);
        // A single relation row carries every condition, so all of them apply to the same source
        // and target bill types.
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", src);
        relation.set("targetbilltype", target);
        // conditions come in groups of four (source key, source name, target key, target name),
        // and the comparison is always equality. For example, ("a", null, "b", "B") sets
        // srcbillfieldkey a, targetbillfieldkey b and only the target name B, because a null name
        // is skipped.
        for (int i = 0; i < conditions.length; i += 4) {
            DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
            condition.set("srcbillfieldkey", conditions[i]);
            if (conditions[i + 1] != null) {
                condition.set("srcbillfieldname", conditions[i + 1]);
            }
            condition.set("comparison", "=");
            condition.set("targetbillfieldkey", conditions[i + 2]);
            if (conditions[i + 3] != null) {
                condition.set("targetbillfieldname", conditions[i + 3]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {matchRule});
        return matchRule;
    }

    /** 新的反写规则（未保存），用 addWriteBack 加单据 */
    public static DynamicObject writeBackRule(String number, Object typeId) {
        // Returned unsaved; the caller adds bills with addWriteBack or addWriteBacks and then
        // saves it.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule");
        rule.set("number", number);
        rule.set("writeofftype", typeId);
        return rule;
    }

    /** 反写规则加一张单据：单据字段按核销记录字段反写（0 累加，1 累减） */
    public static void addWriteBack(DynamicObject rule, Object alias, String billField, String recordField,
            String method) {
        // The argument order is swapped here: recordField goes first, then billField and method as
        // the single pair.
        addWriteBacks(rule, alias, recordField, billField, method);
    }

    /** 反写规则加一张单据：各单据字段都按同一核销记录字段反写（单据字段、方法依次给出：0 累加，1 累减） */
    public static void addWriteBacks(DynamicObject rule, Object alias, String recordField, String... billFieldMethods) {
        // Each call appends a new rewritebillentity row, so calling twice with the same alias
        // yields two rows.
        DynamicObject bill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
        bill.set("alias", alias);
        // Pairs of (bill field, method); selectval is always 0 and every formula reads the same
        // recordField. addWriteBacks(rule, alias, "wfqty", "qty", "0", "unverifyquantity", "1")
        // adds qty with method 0 and unverifyquantity with method 1.
        for (int i = 0; i < billFieldMethods.length; i += 2) {
            DynamicObject formula = bill.getDynamicObjectCollection("rewtformulentity").addNew();
            formula.set("rewtfieldnum", billFieldMethods[i]);
            formula.set("selectval", "0");
            formula.set("wffieldnum", recordField);
            formula.set("rewtmethod", billFieldMethods[i + 1]);
        }
    }

    /** 流程核销配置：单据审核时按方案核销、反审核时反核销，经保存操作注册到单据的操作上 */
    public static OperationResult schemeSet(String number, Object typeId, Object bill, Object schemeId) {
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("msmod_schemeset");
        set.set("number", number);
        set.set("writeofftype", typeId);
        DynamicObject setBill = set.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        setBill.set("writeoffbill", bill);
        // The operation names audit and unaudit are fixed, and one subentry row holds the single
        // scheme.
        setBill.set("writeoffop", "audit");
        setBill.set("rewriteoffop", "unaudit");
        setBill.getDynamicObjectCollection("msmod_sch_subentry").addNew().set("sub_wf_scheme", schemeId);
        // The save goes through executeOperate instead of SaveServiceHelper.save, so the save
        // operation's own logic runs; its result is returned unchecked for the caller to assert.
        return OperationServiceHelper.executeOperate("save", "msmod_schemeset", new DynamicObject[] {set},
                OperateOption.create());
    }

    /** 已审核的单据，分录每行一个数量，已保存 */
    public static DynamicObject bill(String entity, String billNo, String entry, String qtyField, String... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        // Status C is written directly, so no audit operation runs.
        bill.set("billstatus", "C");
        // One entry row per qty string, in argument order: bill("e", "B1", "entry", "qty", "4",
        // "6") gives rows of 4 and 6.
        for (String qty : qtys) {
            bill.getDynamicObjectCollection(entry).addNew().set(qtyField, new BigDecimal(qty));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** 采购入库单（给出单据状态），一行数量、基本数量 10，已保存 */
    public static DynamicObject purchaseIn(String billNo, String status) {
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        in.set("billno", billNo);
        in.set("billstatus", status);
        DynamicObject row = in.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", new BigDecimal("10"));
        row.set("baseqty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] {in});
        return in;
    }

    /** 已审核的应付单，明细一行数量 6（未核销 6），源单为给出的单据 */
    public static DynamicObject payable(String billNo, Object sourceBillId) {
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        ap.set("billno", billNo);
        ap.set("billstatus", "C");
        DynamicObject row = ap.getDynamicObjectCollection("detailentry").addNew();
        row.set("quantity", new BigDecimal("6"));
        row.set("e_baseunitqty", new BigDecimal("6"));
        row.set("unverifyquantity", new BigDecimal("6"));
        // The source id is stored as text through String.valueOf(Object), so a null id becomes the
        // string "null".
        row.set("e_sourcebillid", String.valueOf(sourceBillId));
        SaveServiceHelper.save(new DynamicObject[] {ap});
        return ap;
    }

    /** 单据存下的分录第 row 行的数值字段 */
    public static BigDecimal qty(DynamicObject bill, String entry, int row, String field) {
        // Reloads the bill by key and entity name, so the value is what the store holds, not the
        // in-memory object. row is zero-based, and an out-of-range row throws
        // IndexOutOfBoundsException.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        return stored.getDynamicObjectCollection(entry).get(row).getBigDecimal(field);
    }

    /** 单据存下的分录第一行的数值字段 */
    public static BigDecimal qty(DynamicObject bill, String entry, String field) {
        return qty(bill, entry, 0, field);
    }

    /** 分录行与本次核销数量依次给出（分录主键、数量） */
    public static Map<Object, BigDecimal> rows(Object... entryQtys) {
        Map<Object, BigDecimal> rows = new HashMap<>();
        for (int i = 0; i < entryQtys.length; i += 2) {
            // Values must be Strings for the cast, and a repeated key keeps the last quantity in
            // the HashMap. rows(id1, "4", id2, "2") maps id1 to 4 and id2 to 2.
            rows.put(entryQtys[i], new BigDecimal((String) entryQtys[i + 1]));
        }
        return rows;
    }

    /**
     * 像手工核销页面一样经 WriteOffService 手工核销：方案参数，各参与方（entry_a、entry_b…）的单据、
     * 核销主字段（字段@@A）与选中行的本次核销数量
     */
    @SafeVarargs
    public static void manualWriteOff(Object typeId, Object schemeId, String[] bills, String[] mainFields,
            Map<Object, BigDecimal>... picked) {
        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", schemeId);
        schemaMap.put("seq", 0);
        // All six sub_* option flags are false and seq is 0, so only the given scheme id varies
        // between calls.
        for (String key : new String[] {"sub_unilateral", "sub_rbpriority", "sub_equalsfirst", "sub_onlyequals",
                "sub_whole", "sub_lastwhole"}) {
            schemaMap.put(key, Boolean.FALSE);
        }
        // picked[i] is the selection for bills[i]; the varargs array is copied into a mutable
        // ArrayList.
        List<Map<Object, BigDecimal>> cur = new ArrayList<>(Arrays.asList(picked));
        Map<String, String> entryBill = new HashMap<>();
        Map<String, String> mainField = new HashMap<>();
        Map<Integer, String> entries = new HashMap<>();
        for (int i = 0; i < bills.length; i++) {
            // Entry names follow by character, so index 0 gives entry_a and 1 gives entry_b.
            // mainFields needs at least as many items as bills, and each gets the suffix @@A, so
            // qty becomes qty@@A.
            String entry = "entry_" + (char) ('a' + i);
            entryBill.put(entry, bills[i]);
            mainField.put(entry, mainFields[i] + "@@A");
            entries.put(i, entry);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("entrybillmap", entryBill);
        params.put("entrywfmainfieldmap", mainField);
        params.put("entry", entries);
        // Arguments are passed by position: type id, scheme map, the current date, the selected
        // rows and the entry parameters.
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {typeId, schemaMap, new Date(), cur, params});
    }

    /** 用户在核销记录上反核销：操作成功，记录已删除 */
    public static void unWriteOff(DynamicObject record) {
        String entity = record.getDataEntityType().getName();
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", entity,
                new Object[] {record.getPkValue()}, OperateOption.create());
        // The operation message is the assertion text, so a failed unwriteoff reports why.
        assertTrue(result.getMessage(), result.isSuccess());
        // A successful result alone is not enough: the record id must also be gone from its
        // entity.
        assertFalse(QueryServiceHelper.exists(entity, new QFilter("id", "=", record.getPkValue()).toArray()));
    }
}
