/*
 * Collects the distinct match rule ids referenced by the loaded scheme configs. It loads the
 * enabled rules in one cached query and registers each one as a MatchRuleConfig on the config
 * manager. It reads scheme configs from the config manager, so it must run after those are loaded;
 * with none loaded the action is skipped.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;

/**
 * 匹配规则加载：加载已加载核销方案所引用的匹配规则
 * <p/>
 * 未启用或已删除的匹配规则不加载，使用时由配置管理器提示（设置日志错误类型）
 */
public class LoadMatchRuleAction extends AbstractWriteOffAction {

    @Override
    protected boolean isSkipAction() {
        return this.getConfigManager().getAllSchemeConfigs().isEmpty();
    }

    @Override
    protected void doAction() {
        // 有匹配条件的方案所引用的匹配规则
        List<SchemeConfig> schemeConfigs = this.getConfigManager().getAllSchemeConfigs();
        // A set drops duplicates: three schemes that all point at rule 100 produce a single id in
        // the query.
        Set<Long> matchRuleIds = new HashSet<>(16);
        for (SchemeConfig schemeConfig : schemeConfigs) {
            // 不限制匹配条件的方案无需匹配规则
            if (schemeConfig.isNoCondition()) {
                continue;
            }
            Long matchRuleId = schemeConfig.getMatchRuleId();
            // Null and 0 ids are left out, so they never reach the in-filter.
            if (matchRuleId != null && matchRuleId != 0L) {
                matchRuleIds.add(matchRuleId);
            }
        }
        // Returning here avoids an in-query over an empty set when every scheme is unconditioned
        // or has no usable rule id.
        if (matchRuleIds.isEmpty()) {
            return;
        }

        // 加载启用的匹配规则
        QFilter matchRuleFilter = new QFilter("id", "in", matchRuleIds).and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> matchRules =
            BusinessDataServiceHelper.loadFromCache("msmod_matchrule", matchRuleFilter.toArray());
        for (DynamicObject matchRule : matchRules.values()) {
            // Each rule is registered as it comes back; the map keys are the rule ids that get
            // logged below.
            this.getConfigManager().addMatchRuleConfig(MatchRuleConfig.build(matchRule));
        }
        log.info("核销平台加载匹配规则：" + matchRules.keySet());
    }
}
