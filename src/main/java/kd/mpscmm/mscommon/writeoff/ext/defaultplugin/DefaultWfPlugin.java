/*
 * Runs the write-off check plugins supplied by DefaultStandardPluginFactory for a single write-off
 * type, without throwing, and stops at the first plugin that rejects the record bill. Extension
 * parameters stored through setWfExtParams are handed to each participating plugin via
 * CommonHelper.setExtParam just before its check. They must therefore be set before
 * checkWithoutException is called; otherwise null is passed on.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 核销默认插件类
 */
@Deprecated
public class DefaultWfPlugin implements IWriteOffCheckPlugin {

    private Long typeId;

    /** 核销前端指定的扩展参数 **/
    private Map<String, Object> wfExtParams;

    public DefaultWfPlugin(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * 核销校验/必输项校验，不抛异常
     *
     * @return boolean
     */
    @Override
    public boolean checkWithoutException(DynamicObject recordBill) {
        List<IWriteOffCheckPlugin> plugins = DefaultStandardPluginFactory.getWriteOffCheckPlugin();
        for (IWriteOffCheckPlugin plugin : plugins) {
            if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                continue;
            }
            CommonHelper.setExtParam(plugin, wfExtParams);
            if (!plugin.checkWithoutException(recordBill)) {
                // Returns false at the first failing plugin; later plugins are neither consulted
                // nor given the parameters.
                return false;
            }
        }
        return true;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return Collections.singleton(typeId);
    }

    /**
     * 获取核销前端指定的扩展参数 
     */
    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    /**
     * 设置核销前端指定的扩展参数
     * 
     * @param wfExtParams 入参
     */
    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

}
