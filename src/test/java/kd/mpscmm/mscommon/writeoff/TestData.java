package kd.mpscmm.mscommon.writeoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 测试用的基础数据：按字段值保存一行，单据到核销记录的通用映射 */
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

    /** 单据到采购核销记录（cal_purwfrecord）的启用的通用映射 */
    public static Object mapping(String number, String bill) {
        return save("sbs_billfieldmapping", "number", number, "sourcebill", bill, "targetobj", "cal_purwfrecord",
                "isenable", Boolean.TRUE);
    }
}
