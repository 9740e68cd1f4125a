/*
 * Main-field plugin bound to no category bill entry; it reports qty as its plugin field and leaves
 * the calculation to the interface's default methods.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Collections;
import java.util.Set;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 订单单据主字段插件。
 * 代码中只有其注册（DefaultStandardPluginFactory.getWfMainFiledPlugin，注释“订单单据”），没有其绑定的核销类别单据分录和计算字段，
 * 因此不绑定任何类别单据分录（不参与按动态字段+分录选择），只能由核销类别单据按插件类名选用（WfPluginExtFactory.getWfMainFiledPlugin(String)），
 * 主字段计算取接口默认实现。插件字段与出口退税主字段插件一致为数量（qty）。
 */
public class MainWriteOffPlugin implements IWriteOffMainFieldCalPlugin {

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        // With an empty set, no entry id selects this plugin.
        return Collections.emptySet();
    }

    @Override
    public String getPluginField() {
        return "qty";
    }
}
