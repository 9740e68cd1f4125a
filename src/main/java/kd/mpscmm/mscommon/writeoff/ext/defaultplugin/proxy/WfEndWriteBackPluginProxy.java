/*
 * Dispatches the end-of-write-off write-back step to every registered IWfEndWriteBackPlugin, and
 * reports whether any of them serves a given database route key. The write-off type id is held
 * here and handed to the base class through wfTypeId(), so the value passed to setWfTypeId is the
 * one the base class sees.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

public class WfEndWriteBackPluginProxy extends AbstractWFPluginProxy<IWfEndWriteBackPlugin> {

    /**
     * 核销类型Id
     */
    private Long wfTypeId;

    public WfEndWriteBackPluginProxy(WriteOffParamManager paramManager) {
        super(paramManager);
    }

    public boolean isEndWriteBack(String dbRoutKey) {
        List<IWfEndWriteBackPlugin> plugins = getAllPluginsWithLog("endWriteBack");
        for (IWfEndWriteBackPlugin iWfEndWriteBackPlugin : plugins) {
            Set<String> handleDbRouteKey = iWfEndWriteBackPlugin.handleDbRouteKey();
            // A null or empty key set counts as serving every route. The result is false when
            // there are no plugins, or when every plugin's set is like {"a","b"} and the key is
            // "c".
            if (handleDbRouteKey == null || handleDbRouteKey.isEmpty() || handleDbRouteKey.contains(dbRoutKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 结束核销后调用结束方案
     *
     * @param DBRouteKey
     * @param records
     */
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        List<IWfEndWriteBackPlugin> plugins = getAllPluginsWithLog("endWriteBack");
        for (IWfEndWriteBackPlugin plugin : plugins) {
            plugin.endWriteBack(DBRouteKey, records);
        }
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    @Override
    protected Long wfTypeId() {
        return this.wfTypeId;
    }
}
