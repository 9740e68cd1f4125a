/*
 * Extension point for unwrite-off checks, with a per-record check and a batch check over a list of
 * records. Both are default methods, and neither rejects anything unless an implementation
 * overrides it.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销校验插件。返回true通过，返回false不通过。
  */
@SdkPublic
public interface IUnWriteOffCheckPlugin  extends IWriteOffBasePlugin {


    /**
     * @param record 核销明细
     */
    @Deprecated
    default boolean check(DynamicObject record){

        // Without an override, every record passes.
        return  true;
    }

    /**
     * 批量校验
     */
    default void check(List<DynamicObject> wfRecordList){
    }

}
