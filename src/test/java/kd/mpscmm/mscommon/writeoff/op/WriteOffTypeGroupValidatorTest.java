/*
 * Saves write-off type groups (msmod_recordtypegroup) through the save operation. It checks that
 * the entry order of types is kept, and that a group listing a type twice is refused and not
 * stored. type creates a minimal write-off type and returns its id. saveGroup adds one entry row
 * per given id, in argument order, and returns the operation result.
 */
package kd.mpscmm.mscommon.writeoff.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 核销类别分组的保存 */
public class WriteOffTypeGroupValidatorTest {

    @Test
    public void groupIsStoredInOrderAndARepeatedTypeIsRefused() {
        Object first = type("TG-A");
        Object second = type("TG-B");

        // second is passed before first, so reading back by entryentity.seq must give TG-B before
        // TG-A. This shows the stored order follows the entry rows, not the order the types were
        // created in.
        assertTrue(saveGroup("TG-GOOD", second, first).isSuccess());
        // 手工核销页按分组编码取核销类别，按分录顺序
        List<String> types = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype.number",
                new QFilter("number", "=", "TG-GOOD").toArray(), "entryentity.seq")) {
            types.add(row.getString("entryentity.wftype.number"));
        }
        assertEquals("[TG-B, TG-A]", types.toString());

        // first appears on rows 1 and 3, and the message names row 3, the repeat. The query after
        // it finds no TG-BAD, so the refusal prevents storing the group at all.
        OperationResult refused = saveGroup("TG-BAD", first, second, first);
        assertFalse(refused.isSuccess());
        assertEquals("第3行核销类别重复，请检查并修改。", refused.getMessage());
        assertTrue(QueryServiceHelper.query("msmod_recordtypegroup", "id",
                new QFilter("number", "=", "TG-BAD").toArray()).isEmpty());
    }

    private static OperationResult saveGroup(String number, Object... types) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("msmod_recordtypegroup");
        group.set("number", number);
        for (Object type : types) {
            group.getDynamicObjectCollection("entryentity").addNew().set("wftype", type);
        }
        return OperationServiceHelper.executeOperate("save", "msmod_recordtypegroup",
                new DynamicObject[] {group}, OperateOption.create());
    }

    /**
     * A minimal type with only a number and category A; its primary key is what the group entries
     * reference.
     */
    private static Object type(String number) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", number);
        type.set("writeofftype", "A");
        SaveServiceHelper.save(new DynamicObject[] {type});
        return type.getPkValue();
    }
}
