/*
 * Groups write-off objects that are matched together under one write-off scheme. Each group
 * carries the type, bill and scheme configuration that the matching engine reads. build assembles
 * a group from configs and an object list, starting with an empty match-key list. doClone produces
 * a sibling group with the same configuration and keys. Plugin match data is collected per bill
 * entity key through addExtMatchInfo and read back by getExtMatchInfo and getPluginFilter.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.sdk.mpscmm.mscommon.writeoff.params.ExtMatchInfo;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class WriteOffMatchGroup extends WriteOffBillGroup {

    /**
     * 核销流程配置
     */
    private WorkflowBillOperateConfig wfFlowConfig;
    /**
     * 核销方案
     */
    private SchemeConfig schemeConfig;
    /**
     * 方案上下文
     */
    private SchemeContextConfig schemeContextConfig;

    /**
     * Match-key values for this group. build starts it as an empty list, and doClone hands the
     * same list instance to the copy, so a change made through one group is seen by the other.
     */
    private List<Object> matchKeys;
    /**
     * 分组标识
     */
    private String groupKey;

    /**
     * 插件匹配数据
     *
     * 内包含插件匹配条件
     */
    private Map<String, ExtMatchInfo> pluginMatchInfo = new HashMap<>(16);

    /**
     * Objects are added last, through the inherited addWriteOffObjects, after the configs are set.
     * wfFlowConfig, schemeContextConfig and groupKey stay null until they are set separately.
     */
    public static WriteOffMatchGroup build(
            WriteOffTypeConfig typeConfig,
            WriteOffBillConfig billConfig,
            SchemeConfig schemeConfig,
            List<WriteOffObject> writeOffObjects) {
        WriteOffMatchGroup writeOffGroup = new WriteOffMatchGroup();
        writeOffGroup.setTypeConfig(typeConfig);
        writeOffGroup.setBillTypeConfig(billConfig);
        writeOffGroup.setSchemeConfig(schemeConfig);
        writeOffGroup.setMatchKeys(new ArrayList<>(0));
        writeOffGroup.addWriteOffObjects(writeOffObjects);
        return writeOffGroup;
    }


    public SchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    public void setSchemeConfig(SchemeConfig schemeConfig) {
        this.schemeConfig = schemeConfig;
    }

    public List<Object> getMatchKeys() {
        return matchKeys;
    }

    public void setMatchKeys(List<Object> matchKeys) {
        this.matchKeys = matchKeys;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    /**
     * Copies only the group key, match keys, scheme, scheme context, type config and bill config.
     * No write-off objects are added, wfFlowConfig is not copied, and the copy starts with its own
     * empty pluginMatchInfo.
     */
    public WriteOffMatchGroup doClone() {
        WriteOffMatchGroup newGroup = new WriteOffMatchGroup();
        newGroup.groupKey = this.groupKey;
        newGroup.matchKeys = this.matchKeys;
        newGroup.schemeConfig = this.schemeConfig;
        newGroup.schemeContextConfig = this.schemeContextConfig;
        newGroup.setTypeConfig(this.getTypeConfig());
        newGroup.setBillTypeConfig(this.getBillTypeConfig());
        return newGroup;
    }

    /**
     * 业务核销字段
     */
    public WFFieldInfo getWriteOffFieldKey() {
        return getBillTypeConfig().getWriteOffColumnConfig().getWfFieldInfo();
    }

    public WorkflowBillOperateConfig getWfFlowConfig() {
        return wfFlowConfig;
    }

    public void setWfFlowConfig(WorkflowBillOperateConfig wfFlowConfig) {
        this.wfFlowConfig = wfFlowConfig;
    }

    /**
     * Entries are keyed by bill entity. A first call stores the given info as it is. A later call
     * with the same key combines the stored info with the new one through ExtMatchInfo.merge and
     * stores the merged result.
     */
    public void addExtMatchInfo(String key, ExtMatchInfo extMatchInfo) {
        ExtMatchInfo matchInfo = pluginMatchInfo.get(key);
        if (matchInfo != null) {
            matchInfo = ExtMatchInfo.merge(matchInfo, extMatchInfo);
        } else {
            matchInfo = extMatchInfo;
        }
        pluginMatchInfo.put(key, matchInfo);
    }

    /**
     * Returns null, not an empty list, when no plugin match info was registered for the bill type
     * entity, so callers must check for null.
     */
    public List<AbstractWFFilter> getPluginFilter(String billTypeEntity) {
        ExtMatchInfo extMatchInfo = this.getExtMatchInfo(billTypeEntity);
        if (extMatchInfo != null) {
            return extMatchInfo.getWfFilter();
        }
        return null;
    }

    public ExtMatchInfo getExtMatchInfo(String billTypeEntity) {
        return pluginMatchInfo.get(billTypeEntity);
    }
}
