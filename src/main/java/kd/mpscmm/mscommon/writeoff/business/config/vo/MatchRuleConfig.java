/*
 * Wraps a match rule data object and keeps one MatchRelationConfig for each row of its
 * "matchrelateentry" collection, in row order. Starting from a given bill alias, getByPromoter
 * returns the chain of relations that lead outward from that bill. It works on clones of the
 * stored relations and flips any relation where the current bill is the target, so that bill
 * always sits on the source side. Instances come only from build, because the constructor is
 * private and build fills the relation list.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class MatchRuleConfig extends AbstractObjMappingConfig {

    /**
     * Filled by build from the entry rows; the setter can replace the whole list.
     */
    private List<MatchRelationConfig> relationConfigs = new ArrayList<>(16);

    public static MatchRuleConfig build(DynamicObject matchRuleObj) {
        MatchRuleConfig config = new MatchRuleConfig(matchRuleObj);
        // Must run after construction, otherwise every promoter lookup finds no relations and
        // returns an empty list.
        config.initRelationConfigs();
        return config;
    }

    private void initRelationConfigs() {
        DynamicObjectCollection matchCollection = this.getObj().getDynamicObjectCollection("matchrelateentry");
        for (DynamicObject matchRelation : matchCollection) {
            MatchRelationConfig matchRelationConfig = MatchRelationConfig.build(this, matchRelation);
            this.relationConfigs.add(matchRelationConfig);
        }
    }

    /**
     * 排序方法 根据规则配置关系 排序出当前单据在规则中的先后顺序
     */
    public List<MatchRelationConfig> getByPromoter(WriteOffBillConfig billTypeConfig) {
        String name = billTypeConfig.getBillAlias();
        return getByPromoter(name);
    }
    
    /**
     * 获取排序后的第一个核销关系
     */
    public MatchRelationConfig getFristByPromoter(String billAlias){
        // Returns null when no relation reaches the alias.
        List<MatchRelationConfig> cloneList = getByPromoter(billAlias);
        if(CollectionUtils.isNotEmpty(cloneList)){
            return cloneList.get(0);
        }
        return null;
    }

    public List<MatchRelationConfig> getByPromoter(String billAlias) {
        List<MatchRelationConfig> cloneList = new ArrayList<>(10);
        for (MatchRelationConfig config : this.getRelationConfigs()) {
            // The walk swaps fields on relations and removes them from its working list, so it
            // runs on clones held in a separate list and never removes from relationConfigs.
            cloneList.add(config.clone());
        }
        List<MatchRelationConfig> list = new ArrayList<>(10);
        this.sortMatchRelationByPromoter(billAlias, list, cloneList);
        return list;
    }

    /**
     * 递归排序核销规则 
     */
    private void sortMatchRelationByPromoter(String billTypeKey, List<MatchRelationConfig> list, List<MatchRelationConfig> cloneList) {
        // Relations that touch the current bill on either side.
        List<MatchRelationConfig> collect = cloneList.stream()
                .filter(n -> n.getSrcBillTypeKey().equals(billTypeKey)
                        || n.getTargetBillTypeKey().equals(billTypeKey)).collect(Collectors.toList());
        //当前单据为目标单时，交换源单与目标单，使当前单据位于源单侧
        if (cloneList.size() > 0 && CollectionUtils.isNotEmpty(collect)) {
            for (MatchRelationConfig matchRelationConfig : collect) {
                if (matchRelationConfig.getSrcBillTypeKey().equals(billTypeKey)) {
                    // The contains check stops duplicates, because collect is taken before deeper
                    // calls process and remove some of its items.
                    if (!list.contains(matchRelationConfig)) {
                        list.add(matchRelationConfig);
                    }
                    // Removing before recursing stops a relation from being walked again, so a
                    // cycle of bills cannot recurse forever.
                    cloneList.remove(matchRelationConfig);
                    // Example: relations A to B and C to B, starting from A, give A to B, then
                    // recurse on B, where C to B flips to B to C, then recurse on C, which finds
                    // nothing.
                    sortMatchRelationByPromoter(matchRelationConfig.getTargetBillTypeKey(), list, cloneList);
                } else if (matchRelationConfig.getTargetBillTypeKey().equals(billTypeKey)) {
                    String srcBillTypeKey = matchRelationConfig.getSrcBillTypeKey();
                    String srcBillType = matchRelationConfig.getSrcBillType();

                    String tagBillType = matchRelationConfig.getTargetBillType();

                    // Original keys and types were saved first, because these setters overwrite
                    // them.
                    matchRelationConfig.setSrcBillTypeKey(billTypeKey);
                    matchRelationConfig.setSrcBillType(tagBillType);
                    matchRelationConfig.setTargetBillTypeKey(srcBillTypeKey);
                    matchRelationConfig.setTargetBillType(srcBillType);

                    List<MatchConditionConfig> matchConditionConfigs = matchRelationConfig
                            .getMatchConditionConfigs();
                    for (MatchConditionConfig config : matchConditionConfigs) {
                        // Condition fields are exchanged so they match the swapped sides.
                        config.fieldExchange();
                    }
                    if (!list.contains(matchRelationConfig)) {
                        list.add(matchRelationConfig);
                    }
                    cloneList.remove(matchRelationConfig);
                    sortMatchRelationByPromoter(matchRelationConfig.getTargetBillTypeKey(), list, cloneList);
                }
            }

        }

    }

    private MatchRuleConfig(DynamicObject obj) {
        super(obj);
    }

    public List<MatchRelationConfig> getRelationConfigs() {
        return relationConfigs;
    }

    public void setRelationConfigs(List<MatchRelationConfig> relationConfigs) {
        this.relationConfigs = relationConfigs;
    }

    /**
     * @Description 根据单据类型获取对应的核销关系
     * @param billType
     * @return MatchRelationConfig
    */
    public MatchRelationConfig getRelationByBillType(String billType) {
        // A null or empty type returns null.
        if(StringUtils.isEmpty(billType)) {
            return null;
        }
        // Matches on the bill type, not the alias, and returns the first match in list order
        // without flipping it.
        return this.relationConfigs.stream().filter(n -> (billType.equals(n.getSrcBillType()) || billType.equals(n.getTargetBillType()))).findFirst().orElse(null);
    }

}
