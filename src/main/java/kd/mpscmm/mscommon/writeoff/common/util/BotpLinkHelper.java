/*
 * Reads and writes BOTP link ("lk") rows on bills and traces link-up trees to find source bills
 * for pull write-off. The write path (buildBillLink, clearBillLink, clearBillEntryLink) finds a
 * bill's link entity through getLkName, then appends or clears rows in memory. buildUpBillId,
 * getLinkInfo and getSrcLinkInfo only read link rows already on the loaded bills. The findSrc… and
 * isUplinked… methods load link-up node trees from BFTrackerServiceHelper and walk them with
 * findSourceNodes, matching nodes by the source entity's main table id. The only shared state is
 * the static logger; getSrcLinkInfo builds directly on getLinkInfo's result.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @description: 封装调用拉单核销所需要的botp接口
 */
public class BotpLinkHelper {
    private static final Log logger = LogFactory.getLog(BotpLinkHelper.class);

    /**
     * 给目标单据建立与源单据的单据关联
     *
     * @param sourceBill 源单据
     * @param targetBill 目标单据
     */
    public static void addBillLink(DynamicObject sourceBill, DynamicObject targetBill) {
        // Passing false keeps any existing links, so each call appends one more head link row.
        buildBillLink(sourceBill, targetBill, false);
    }

    /**
     * 给目标单据建立与源单据的单据关联
     *
     * @param sourceBill 源单据
     * @param targetBill 目标单据
     * @param isClear    是否覆盖关系
     */
    public static void buildBillLink(DynamicObject sourceBill, DynamicObject targetBill, boolean isClear) {
        // A null source or target is a silent no-op, with no log entry.
        if (sourceBill == null || targetBill == null) {
            return;
        }
        Object sourceBillid = sourceBill.getPkValue();
        BillEntityType dataEntityType = (BillEntityType) targetBill.getDataEntityType();
        String name = dataEntityType.getName();
        // Passing the bill's own name finds the link entity that hangs off the bill head; if the
        // bill type has none, the bill is left unchanged.
        String lkName = BotpLinkHelper.getLkName(dataEntityType, name);
        if (lkName == null) {
            return;
        }
        logger.info(name + "的lk表为" + lkName);
        // The collection is fetched before clearing, and clearBillLink empties this same link
        // property, so the row added below lands in the emptied collection.
        DynamicObjectCollection linkRows = (DynamicObjectCollection) targetBill.get(lkName);
        // 清空已有关系
        if (isClear) {
            clearBillLink(targetBill);
            // Entry links are cleared only for the entry keyed "billentry", so isClear assumes the
            // target bill has an entry with that key.
            clearBillEntryLink(targetBill, "billentry");
        }
        // The single head row stores the source primary key as both the source bill id and the
        // source row id, since at head level the row is the bill itself.
        DynamicObject linkRow = linkRows.addNew();
        linkRow.set("billhead_lk_sbillid", sourceBillid);
        linkRow.set("billhead_lk_sid", sourceBillid);
    }

    /**
     * 构造原始单据id 用于核销明细中的上游单据id
     *
     * @param sourceBill 关联行实体
     * @param entryKey   实体关联行实体分组的值
     */
    public static String buildUpBillId(DynamicObject sourceBill, String entryKey) {
        Set<String> ids = new HashSet<>(16);
        if (sourceBill == null) {
            return "";
        }
        // The entity name is that of the bill passed in, and it is also used below to build the
        // write-off key.
        String billEntity = sourceBill.getDataEntityType().getName();
        // 表头拉头核销
        if (billEntity.equals(entryKey)) {
            return "";
        }

        DynamicObjectCollection billentry = sourceBill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : billentry) {
            String name = entry.getDynamicObjectType().getName();
            BillEntityType parent = (BillEntityType) entry.getDynamicObjectType().getParent();
            // The link entity is resolved per entry; if one is missing, "" is returned at once,
            // discarding any keys already collected.
            String entryLkName = BotpLinkHelper.getLkName(parent, name);
            if (entryLkName == null) {
                logger.info(name + "的lk表为空");
                return "";
            }
            DynamicObjectCollection billentryLk = (DynamicObjectCollection) entry.get(entryLkName);

            for (DynamicObject lk : billentryLk) {
                Object pkValue = lk.get(entryLkName + "_sbillid");
                // The key combines this bill's entity name with the source bill id from the
                // _sbillid column, so entries linked to the same source collapse into one set
                // element.
                String writeOffKey = CommonUtils.getWfBillKey(billEntity, pkValue);
                ids.add(writeOffKey);
            }
        }
        // Exactly one distinct source is required. For example, entries linked to sources 100 and
        // 100 give one key, while 100 and 200 raise the multi-push error. An empty entry
        // collection, or entries without link rows, raise "original bill not found".
        if (ids.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("找不到原始单据。", "WfSnapShootHolder_6",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        } else if (ids.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持多单联合下推。", "notsupportmultipush",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        String[] keys = ids.toArray(new String[ids.size()]);
        return keys[0];
    }

    /**
     * Empties only the head link rows; entry links are handled by clearBillEntryLink.
     */
    public static void clearBillLink(DynamicObject targetBill) {
        BillEntityType dataEntityType = (BillEntityType) targetBill.getDataEntityType();
        String name = dataEntityType.getName();
        String lkName = BotpLinkHelper.getLkName(dataEntityType, name);
        if (lkName == null) {
            logger.info(name + "的lk表为空");
            return;
        }
        DynamicObjectCollection linkRows = (DynamicObjectCollection) targetBill.get(lkName);
        linkRows.clear();
    }

    /**
     * Scans every entity of the bill type for a LinkEntryType whose parent is named entryName. It
     * returns the first match in map iteration order, or null if none matches. The bill name
     * selects the head link, and an entry name selects that entry's link.
     */
    private static String getLkName(BillEntityType dataEntityType, String entryName) {
        Map<String, EntityType> entities = dataEntityType.getAllEntities();
        for (EntityType entryEntityType : entities.values()) {
            if (entryEntityType instanceof LinkEntryType) {
                String parentName = entryEntityType.getParent().getName();
                if (entryName.equals(parentName)) {
                    return entryEntityType.getName();
                }
            }
        }
        return null;
    }

    /**
     * Resolves the entry collection by key and delegates, so the key must name an entry of this
     * bill.
     */
    public static void clearBillEntryLink(DynamicObject targetBill, String entryKey) {
        DynamicObjectCollection billentries = targetBill.getDynamicObjectCollection(entryKey);
        BotpLinkHelper.clearBillEntryLink(billentries);
    }

    /**
     * 清除单据分录上的关联关系
     *
     * @param billentries 关联行实体
     */
    public static void clearBillEntryLink(DynamicObjectCollection billentries) {
        // 清空已有关系
        String name = billentries.getDynamicObjectType().getName();
        // The link entity is resolved from the collection's type rather than from a row, so an
        // empty collection still resolves but has nothing to clear.
        BillEntityType parent = (BillEntityType) billentries.getDynamicObjectType().getParent();
        String lkName = BotpLinkHelper.getLkName(parent, name);
        if (lkName == null) {
            logger.info(name + "的lk表为空");
            return;
        }
        for (DynamicObject billentry : billentries) {
            DynamicObjectCollection linkEntryRows = (DynamicObjectCollection) billentry.get(lkName);
            linkEntryRows.clear();
        }

    }

    /**
     * 判断给定单据是否由指定的源单据下推而来
     *
     * @param curId     当前单据编号
     * @param curEntity 当前单据标识
     * @param srcId     源单据编号
     * @param srcEntity 源单据标识
     */
    @Deprecated
    public static boolean isUplinkedBillByCurBillId(Long curId, String curEntity, Long srcId, String srcEntity) {
        // The table define is loaded with the source entity as both entity and key, which selects
        // the source bill's head table; its id is the main table id matched during the tree walk.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcEntity, srcEntity);
        Long upTableId = tableDefine.getTableId();

        // Loads link-up nodes for the single current bill with an empty entry key, i.e. at bill
        // level.
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, "",
                new Long[]{curId});

        // No upstream nodes means the bill was not pushed from anything, so the answer is false.
        if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
            return false;
        }
        /**只保留BILLID与传入ID一致的节点，再从其SNODES中查找源单数据**/
        List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream()
                .filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getBillId().compareTo(curId) == 0)
                .collect(Collectors.toList());

        // Each kept node is searched for upstream nodes on the source table; the method returns
        // true as soon as any of them carries srcId.
        for (BFRowLinkUpNode node : nodes) {
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, upTableId, curId);
            Set<Long> ids = sourceNodes.stream().map((srcNode) -> {
                return srcNode.getRowId().getBillId();
            }).collect(Collectors.toSet());
            if (ids.contains(srcId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断给定单据是否由指定的源单据下推而来，返回源单据ID与给定单据的单据ID拼接（中间用#分割）
     *
     * @param curEntity 当前单据标识
     * @param srcEntity 源单据标识
     */
    @Deprecated
    public static Set<String> findSrcBillid2TargetBillidSet(Long[] curIds, String curEntity, String srcEntity) {
        // Bill-level variant over many current ids; the table id selects which upstream nodes
        // count as sources.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcEntity, srcEntity);
        Long upTableId = tableDefine.getTableId();
        Set<String> resultSet = new HashSet<>(16);
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curIds,
                OperateOption.create());
        if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
            return resultSet;
        }

        for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
            Long curId = bfRowLinkUpNode.getRowId().getBillId();
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(bfRowLinkUpNode, upTableId, curId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                // Each pair is stored as "sourceBillId#currentBillId", e.g. "100#200"; the set
                // removes duplicate pairs reached through several rows.
                resultSet.add(sourceNode.getRowId().getBillId() + "#" + curId);
            }
        }
        return resultSet;
    }

    /**
     * 判断给定单据是否由指定的源单据下推而来，返回源单据ID与给定单据的单据ID拼接（中间用#分割）
     *
     * @param curEntity   当前单据标识
     * @param srcEntity   源单据标识
     */
    public static Set<String> findSrcBillid2TargetBillidSet(Long[] curIds, Long[] curEntryIds, String curEntity, String srcEntity) {
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcEntity, srcEntity);
        Long upTableId = tableDefine.getTableId();
        Set<String> resultSet = new HashSet<>(16);
        // Entry-level variant: the entry key comes from getCurEntryKey and is passed together with
        // the entry ids, so links are traced per entry row.
        String curEntryKey = getCurEntryKey(curEntity);
        logger.info("curEntryKey" + curEntryKey);
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey, curIds, curEntryIds, null);
        if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
            return resultSet;
        }

        for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
            // The current bill id comes from each node itself and is passed to findSourceNodes, so
            // when source and current entity share a table, the current bill is not reported as
            // its own source.
            Long curId = bfRowLinkUpNode.getRowId().getBillId();
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(bfRowLinkUpNode, upTableId, curId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                resultSet.add(sourceNode.getRowId().getBillId() + "#" + curId);
            }
        }
        logger.info("resultSet" + resultSet);
        return resultSet;
    }

    /**
     * 查找给定单据的源单据，返回给定单据ID到源单据ID与源单分录ID拼接（中间用#分割）集合的映射
     *
     * @param curEntryIds 当前单据分录ID
     * @param curEntity   当前单据标识
     * @param srcEntity   源单据标识
     */
    public static Map<Long, Set<String>> findSrcBillid2TargetBillAndEntryIdSet(Long[] curIds, Long[] curEntryIds, String curEntity, String srcEntity) {
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcEntity, srcEntity);
        Long upTableId = tableDefine.getTableId();
        Map<Long, Set<String>> srcTargetIdMap = new HashMap<>(16);
        String curEntryKey = getCurEntryKey(curEntity);
        logger.info("curEntryKey" + curEntryKey);
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey, curIds, curEntryIds, null);
        if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
            return srcTargetIdMap;
        }

        for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
            Long curId = bfRowLinkUpNode.getRowId().getBillId();
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(bfRowLinkUpNode, upTableId, curId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                // Builds a map from current bill id to "sourceBillId#sourceEntryId" strings;
                // unlike the previous method, the second part is the source entry id, not the
                // current bill id.
                Set<String> srcIdSet = srcTargetIdMap.get(curId);
                if (srcIdSet == null) {
                    srcIdSet = new HashSet<>(16);
                }
                srcIdSet.add(sourceNode.getRowId().getBillId() + "#" + sourceNode.getRowId().getEntryId());
                srcTargetIdMap.put(curId, srcIdSet);
            }
        }
        logger.info("srcTargetIdMap" + srcTargetIdMap);
        return srcTargetIdMap;
    }

    /**
     * Known entities map to a fixed entry key. Others are looked up in metadata, where "billentry"
     * wins over "entry", which wins over "detailentry". Failing those, the first entry property
     * that is not a sub-entry, in map iteration order, is used. An empty entity name or no entry
     * at all gives "".
     */
    private static String getCurEntryKey(String curEntity) {
        if (StringUtils.isEmpty(curEntity)) {
            return "";
        }
        switch (curEntity) {
            case "ap_finapbill":
                return "detailentry";
            case "ar_revcfmbill":
                return "entry";
            case "im_purinbill":
            case "im_ospurinbill":
            case "im_purreceivebill":
            case "im_mdc_purreceivebill":
            case "im_saloutbill":
            case "im_mdc_ominbill":
            case "im_mdc_omfeedorder":
            case "im_mdc_omreturnorder":
            case "im_mdc_omproorder":
            case "im_mdc_omcmplinbill":
            case "im_osmaterialreqoutbill":
                return "billentry";
            default:
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(curEntity);
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                if (curEntity.startsWith("im") && allFields.containsKey("billentry")) {
                    return "billentry";
                }

                if (allFields.containsKey("billentry")) {
                    return "billentry";
                } else if (allFields.containsKey("entry")) {
                    return "entry";
                } else if (allFields.containsKey("detailentry")) {
                    return "detailentry";
                } else {
                    for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                        if (entry.getValue() instanceof EntryProp && !(entry.getValue() instanceof SubEntryProp)) {
                            return entry.getKey();
                        }
                    }
                }
                return "";
        }
    }

    /**
     * Depth-first search for upstream nodes on the source main table, excluding the bill with the
     * given id. A matching node is collected and not descended further; any other node recurses
     * into its SNodes. Example: current 200 → intermediate → source 100 on table T: the first two
     * fail the table check, 100 matches and 100≠200, so the result is [node 100]. A leaf that does
     * not match gives an empty list.
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0
                && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }

        return nodes;
    }

    public static Map<Object, Set<Object>> getLinkInfo(List<DynamicObject> bills, ConvertRuleElement cre) {
        // The target entry key comes from the convert rule's link policy; when it is empty, no
        // bill contributes and the map stays empty.
        String botptgtEntryKey = cre.getLinkEntityPolicy().getTargetEntryKey();
        Map<Object, Set<Object>> linkInfos = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            if (!StringUtils.isEmpty(botptgtEntryKey)) {
                DynamicObjectCollection entires = bill.getDynamicObjectCollection(botptgtEntryKey);
                // The link entity is resolved from the bill type and the entry type's name, once
                // per bill.
                String entryLkName = BotpLinkHelper.getLkName((BillEntityType) bill.getDataEntityType(),
                        entires.getDynamicObjectType().getName());
                for (DynamicObject entry : entires) {
                    DynamicObjectCollection linkInfo = entry.getDynamicObjectCollection(entryLkName);
                    for (DynamicObject link : linkInfo) {
                        // Each entry's primary key is mapped to the set of source row ids from its
                        // _sid column; the map is only touched inside the link-row loop, so
                        // entries without link rows never appear as keys.
                        Object linkId = link.get(entryLkName + "_sid");
                        MapUtils.mapGetSetValue(linkInfos, entry.getPkValue()).add(linkId);
                    }
                }
            }
        }
        return linkInfos;
    }

    public static Map<Object, Set<Object>> getSrcLinkInfo(List<DynamicObject> bills, ConvertRuleElement cre) {
        // Inverts getLinkInfo's map into source row id → target entry ids. For example, entries 1
        // and 2 both linked to source row 9 give {9: {1, 2}}.
        Map<Object, Set<Object>> linkInfo = getLinkInfo(bills, cre);
        Map<Object, Set<Object>> srcLinkInfo = new HashMap<>(16);

        for (Map.Entry<Object, Set<Object>> linkInfoEntry : linkInfo.entrySet()) {
            Object id = linkInfoEntry.getKey();
            Set<Object> srcIds = linkInfoEntry.getValue();
            for (Object srcId : srcIds) {
                MapUtils.mapGetSetValue(srcLinkInfo, srcId).add(id);
            }
        }
        return srcLinkInfo;
    }
}
