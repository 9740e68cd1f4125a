/*
 * Gathers the id of every loaded write-off type config. Two cached queries use these ids: one
 * loads the enabled write-back rules, matched on writeofftype, and one loads the enabled record
 * field group settings, matched on wftype. Each result is registered as a config on the config
 * manager. The action is skipped when no type configs are loaded, so it must run after type
 * loading.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;

/**
 * 回写规则加载：加载已加载核销类别的反写规则及核销记录分组配置
 */
public class LoadWriteBackRuleAction extends AbstractWriteOffAction {

    @Override
    protected boolean isSkipAction() {
        return this.getConfigManager().getAllWriteOffTypeConfigs().isEmpty();
    }

    @Override
    protected void doAction() {
        List<WriteOffTypeConfig> typeConfigs = this.getConfigManager().getAllWriteOffTypeConfigs();
        // The set is sized to the config count; duplicate type ids collapse into one.
        Set<Long> typeIds = new HashSet<>(typeConfigs.size());
        for (WriteOffTypeConfig typeConfig : typeConfigs) {
            typeIds.add(typeConfig.getId());
        }

        // 反写规则
        QFilter writeBackFilter = new QFilter("writeofftype", "in", typeIds).and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> writeBackRules =
            BusinessDataServiceHelper.loadFromCache("msmod_rewriterule", writeBackFilter.toArray());
        for (DynamicObject writeBackRule : writeBackRules.values()) {
            this.getConfigManager().addWriteBackConfg(WriteBackConfig.build(writeBackRule));
        }

        // 核销记录分组
        QFilter recordGroupFilter = new QFilter("wftype", "in", typeIds).and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> recordGroups =
            BusinessDataServiceHelper.loadFromCache("msmod_recordfieldgroup", recordGroupFilter.toArray());
        for (DynamicObject recordGroup : recordGroups.values()) {
            this.getConfigManager().addRecordGroupConfig(RecordGroupConfig.build(recordGroup));
        }
        // Both key sets are logged so that the loaded rule and group ids can be traced for a run.
        log.info("核销平台加载反写规则：" + writeBackRules.keySet() + "，核销记录分组：" + recordGroups.keySet());
    }
}
