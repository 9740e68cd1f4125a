/*
 * Loads write-off configuration and then marks the write-off types that should merge
 * automatically. doAction is final and always calls the subclass's loadConfig before
 * setAutoMergeWfParam, so the type configs read from the config manager are the ones just loaded.
 * The request parameter is read from the shared WriteOffExecuteContext and cast unchecked to T.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;

/**
 * 加载核销配置并设置自动合并参数
 *
 */
public abstract class AbstractLoadConfigParamAction<T> extends AbstractWriteOffAction {

    public T getReqParam() {
        return (T)((WriteOffExecuteContext) getExecuteContext()).getReqParam();
    }

    protected abstract void loadConfig();

    @Override
    protected final void doAction() {
        this.loadConfig();

        // 设置核销自动合并参数
        this.setAutoMergeWfParam();
    }

    private void setAutoMergeWfParam() {
        Set<Long> mergeAutoBillTypes = ((WriteOffExecuteContext)getExecuteContext()).getWfParam().getMergeAutoBillTypes();
        List<WriteOffTypeConfig> allWriteOffTypeConfigs = this.getConfigManager().getAllWriteOffTypeConfigs();
        for (WriteOffTypeConfig typeConfig : allWriteOffTypeConfigs) {
            // Types listed in the parameter get the flag set to true; all others are left as they
            // are and are never reset to false.
            if (mergeAutoBillTypes.contains(typeConfig.getId())) {
                typeConfig.setMergeAutoBill(true);
            }
        }
    }
}
