package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销插件
 */
@SdkPublic
public interface IUnWriteOffPlugin extends IWriteOffBasePlugin {


    /**
     * 单据删除
     */
    default void autoBillDelete(String billType, List<Long> idList){
        return;
    }

    /**
     * 反核销前
     * @param records     明细集合，要反核销的记录
     */
    default void beforeWfRecordDelete(List<DynamicObject> records){
        return;
    }

    /**
     *   反核销前
     * @param record      反核销明细
     */
    @Deprecated
    default void beforeBackWriteOff(DynamicObject record){
    }


    /**
     * 获取待反核销的sql
     * @return key: entitynumber 实体编码，entitynumber_pk
     *             value: 分录信息
     *             -- key:分录标识
     *             -- value: sql
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records){
        return null;
    }
}
