package kd.mpscmm.mscommon.writeoff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 测试用的基础数据：按字段值保存一行，单据到核销记录的通用映射；在字段树页面上选字段 */
public final class TestData {

    private TestData() {
    }

    /** 新建并保存一行实体数据（字段、值依次给出），返回其主键 */
    public static Object save(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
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
        view.click(nameKey);
        List<FormShowParameter> shown = view.getShownForms();
        FormView page = FormView.open(shown.get(shown.size() - 1));
        TreeNode root = SerializationUtils.fromJsonString(
                (String) page.getFormShowParameter().getCustomParams().get("treenodes"), TreeNode.class);
        List<String> offered = new ArrayList<>();
        for (TreeNode entity : root.getChildren()) {
            for (TreeNode field : entity.getChildren()) {
                offered.add(field.getId());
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
}
