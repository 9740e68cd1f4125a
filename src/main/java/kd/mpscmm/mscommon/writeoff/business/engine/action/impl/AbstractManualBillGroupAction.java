/*
 * Builds match groups for a manual write-off request. The subclass splits the chosen bills into
 * manual groups. The first group is taken as the main side and the rest are stored in the execute
 * context. Only the main group's objects are grouped by the scheme's match rule for the requested
 * write-off type, after the request-level params have been merged into the type config's extension
 * params.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

import org.apache.commons.collections.MapUtils;

public abstract class AbstractManualBillGroupAction extends AbstractBillGroupAction {

    @Override
    protected List<WriteOffMatchGroup> getBillGroup() {
        AbstractManualReqParam reqParam = (AbstractManualReqParam) this.getExecuteContext().getReqParam();

        WriteOffTypeConfig wfTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());

        // Request params are copied over the type's extension params, replacing values with the
        // same keys; a null or empty map leaves them untouched.
        if (MapUtils.isNotEmpty(reqParam.getParams())) {
            wfTypeConfig.getWfExtParams().putAll(reqParam.getParams());
        }

        // 这个方法一定要放在getMainWriteOffGroup上面
        List<WriteOffManualGroup> writeOffManualGroups = this.getManuBillGroup();
        // getMainWriteOffGroup removes the main group from the list, so the context receives only
        // the remaining groups.
        WriteOffManualGroup writeOffManualGroup = this.getMainWriteOffGroup(writeOffManualGroups);
        ((WriteOffExecuteContext) this.getExecuteContext()).addWriteOffManualGroups(writeOffManualGroups);
        return this.doGroup(writeOffManualGroup.getBillTypeConfig(), writeOffManualGroup.getWriteOffObjects());
    }

    /**
     * 获取组分割的账单核销对象
     */
    protected abstract List<WriteOffManualGroup> getManuBillGroup();

    protected WriteOffManualGroup getMainWriteOffGroup(List<WriteOffManualGroup> writeOffManualGroups) {
        // An empty list makes get(0) throw before the null check. The check covers a null first
        // element, which has already been removed from the list by then.
        WriteOffManualGroup writeOffManualGroup = writeOffManualGroups.get(0);
        writeOffManualGroups.remove(0);
        if (writeOffManualGroup == null) {
            throw new KDBizException(ResManager.loadKDString("核销主辅方核销对象为空。", "AbstractManualBillGroupAction_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        return writeOffManualGroup;
    }

    protected final List<WriteOffMatchGroup> doGroup(WriteOffBillConfig billTypeConfig, List<WriteOffObject> writeObjects) {
        // Empty input returns no groups unless isSingle is true, in which case grouping still runs
        // on the empty list.
        if (writeObjects.isEmpty() && !this.isSingle()) {
            return Collections.emptyList();
        }

        AbstractManualReqParam reqParam = (AbstractManualReqParam) this.getExecuteContext().getReqParam();
        SchemeContextConfig schemeContextConfig = reqParam.getSchemeContextConfig();
        WriteOffTypeConfig wfTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
        // The scheme is looked up by the request's scheme id within the requested type, and the
        // match rule is then found by that scheme's id.
        SchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(schemeContextConfig
                .getSchemeId(), wfTypeConfig.getId());

        MatchRuleConfig matchRule = getConfigManager().getMatchRuleConfigBySchemeId(schemeConfig.getId(), wfTypeConfig.getId());

        List<WriteOffMatchGroup> writeOffMatchGroups = WriteOffGroupHelper
                .groupByMatchRule(wfTypeConfig, billTypeConfig, schemeContextConfig, schemeConfig, matchRule, writeObjects, this.getExecuteContext().getPluginFactory());

        // Finding no matching group is an error only when isSingle is false, and the message
        // includes the scheme's name.
        if (writeOffMatchGroups.isEmpty()) {
            if (this.isSingle()) {
                return Collections.emptyList();
            }
            throw new KDBizException(String.format(ResManager.loadKDString("当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。"
                , "ManualWfGroupExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]), schemeConfig.getName()));
        }

        return writeOffMatchGroups;
    }
}
