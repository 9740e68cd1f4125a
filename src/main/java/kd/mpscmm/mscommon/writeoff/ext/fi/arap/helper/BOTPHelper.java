/*
 * Wraps the platform's BOTP conversion and link-tracking services. push and push4Result turn a
 * list of source bill primary keys into PushArgs through one of two private
 * getConvertOperationResult overloads, run ConvertServiceHelper.push, then load the target bills
 * with referenced data filled. push throws on failure, while push4Result hands the failed result
 * back next to the target bills. loadNearUpBillIds walks link-up trees to collect upstream bill
 * ids of one entity. loadAllTargetRowIdsMap and loadTargetRowIdsMap walk link-down trees
 * recursively to group downstream entry row ids by entity number.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.StdConfig;

/**
 * Has only static members; the logger is the only shared field.
 */
public class BOTPHelper {

    /**
     * Used only by the two getConvertOperationResult overloads to log the rule id and the source
     * and target entities of each push.
     */
    private static final Log logger = LogFactory.getLog(BOTPHelper.class);


    /**
     * 根据单据的主键从数据库中加载指定的数据包，然后下推
     *
     * @param sourceEntity   源单据
     * @param targetEntity   目标单据
     * @param ruleId         规则id
     * @param sourceBillPks  源单据主键ID
     * @return 目标单据动态类型数组
     */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks, Map<String, String> paramMap){
        // Uses the overload that copies paramMap into custom params, so paramMap must be non-null,
        // because that overload calls isEmpty on it.
        ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks, paramMap);
        if (!result.isSuccess()) {
            // Passes the per-bill reports as the error argument; no target data is loaded when
            // conversion fails.
            throw new KDBizException(new ErrorCode("botp", result.getMessage()), new Object[]{result.getBillReports()});
        } else {
            // The provider lets loadTargetDataObjects fill referenced data on the built target
            // objects through BusinessDataServiceHelper.loadRefence.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
                }
            };
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
            return result.loadTargetDataObjects(refDataProvider, mainType);
        }
    }

    /**
     * 根据单据的主键从数据库中加载指定的数据包，然后下推
     *
     * @param sourceEntity          源单据
     * @param targetEntity          目标单据
     * @param ruleId                规则id
     * @param sourceBillPks         源单据主键ID
     * @return Map<String, Object>  转换结果
     */
    public static Map<String, Object> push4Result(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks) {
        Map<String, Object> map = new HashMap<>();
        // Uses the overload without custom params, whose row limit comes from getMaxPushRows.
        ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks);
        boolean fail = false;
        // The overall result may be successful while individual source bills failed, so each bill
        // report is checked and any failure also counts.
        for (SourceBillReport billReport : result.getBillReports()) {
            if (!billReport.isSuccess()) {
                fail = true;
                break;
            }
        }
        // The "convertResult" key is present only on failure, so callers can test for it.
        // "trgBills" is still filled in every case, even after a failure.
        if (!result.isSuccess() || fail) {
            map.put("convertResult",result);
        }
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
            }
        };
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
        map.put("trgBills",result.loadTargetDataObjects(refDataProvider, mainType));
        return map;
    }

    private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId,
                                                                   List<Long> sourceBillPks) {
        logger.info("------BOTPHelper.push()------ ruleid = " + ruleId + ", srcEntity = " + sourceEntity + ", trgEntity = " + targetEntity);
        // Each primary key becomes a ListSelectedRow that carries only that key; 64 is just the
        // initial capacity.
        List<ListSelectedRow> selectedRows = new ArrayList(64);

        for(Long pk : sourceBillPks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            selectedRows.add(row);
        }

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        // A null ruleId leaves the rule unset on PushArgs instead of passing null.
        if (ruleId != null) {
            args.setRuleId(ruleId);
        }
        // The limit is read from configuration here, whereas the paramMap overload always sends
        // "20000".
        args.addCustomParam("bos_max_push_rows", getMaxPushRows());
        args.setHasRight(true);
        args.setSelectedRows(selectedRows);
        return ConvertServiceHelper.push(args);
    }

    private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId,
                                                                   List<Long> sourceBillPks, Map<String, String> paramMap) {
        logger.info("------BOTPHelper.push()------ ruleid = " + ruleId + ", srcEntity = " + sourceEntity + ", trgEntity = " + targetEntity);
        List<ListSelectedRow> selectedRows = new ArrayList(32);

        for(Long pk : sourceBillPks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            selectedRows.add(row);
        }

        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        if (ruleId != null) {
            args.setRuleId(ruleId);
        }
        // Custom entries are added before the row limit, so the "20000" limit is added after any
        // entry of the same name from paramMap.
        if (!paramMap.isEmpty()) {
            Set<java.util.Map.Entry<String, String>> entries = paramMap.entrySet();
            for (java.util.Map.Entry<String, String> entry : entries) {
                args.addCustomParam(entry.getKey(), entry.getValue());
            }
        }
        args.addCustomParam("bos_max_push_rows", "20000");
        args.setHasRight(true);
        args.setSelectedRows(selectedRows);
        return ConvertServiceHelper.push(args);
    }

    /**
     * Returns the configured "bos_max_push_rows" value, or "20000" when ObjectUtils.isEmpty judges
     * the configured value empty.
     */
    public static String getMaxPushRows() {
        String maxRows = StdConfig.get("bos_max_push_rows");
        return ObjectUtils.isEmpty(maxRows) ? "20000" : maxRows;
    }

    /**
     * 加载上游单据id
     * @param entityNumber 本单
     * @param upEntityNumber 上游单据
     * @param ids 本单id
     * @return key：本单id，value：上游单据id
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entityNumber, String upEntityNumber, Long[] ids){
        // Keyed by this bill's id; ids with no upstream bill of the requested entity are left out,
        // so an empty map is possible.
        Map<Long, List<Long>> resultMap = new HashMap<>(ids.length);
        // The upstream entity's main table id is what findSourceNodes compares against to
        // recognise upstream nodes in each tree.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(upEntityNumber, upEntityNumber);
        Long upTableId = tableDefine.getTableId();
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, "", ids);
        // A null or empty link list returns the empty map at once.
        if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
            return resultMap;
        }
        for (Long id : ids) {
            // Picks the link-up roots that belong to this bill by bill id; this scans every node
            // once per id.
            List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0).collect(Collectors.toList());
            List<Long> srcPks = new ArrayList<>(10);
            for (BFRowLinkUpNode node : nodes) {
                // Rows of one bill can trace to the same upstream bill, and srcPks is a list. For
                // example, two rows of bill 5 both drawn from bill 9 give [9, 9].
                List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, upTableId, id);
                List<Long> pkList = sourceNodes.stream().map(srcNode -> srcNode.getRowId().getBillId()).collect(Collectors.toList());
                srcPks.addAll(pkList);
            }
            if (!srcPks.isEmpty()) {
                resultMap.put(id, srcPks);
            }
        }
        return resultMap;
    }

    /**
     * Depth-first search over source nodes. A node matches when it lies in the upstream main table
     * and its bill id differs from the starting id, which keeps the starting bill out when both
     * entities share a table. A match stops the descent, so each branch yields only its nearest
     * matching ancestor. A branch with no match contributes an empty list.
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }

    /**
     * 加载指定单据分录行下游单据(全链路多层级)
     * (假设A->B->C,要得到C, 使用A对B进行操作)
     *
     * @param sourceEntityName 源单据名称
     * @param sourceEntryName  源单据分录名称
     * @param sourceEntryIds           源单据分录id
     * @param targetEntityName 下游单据名称
     * @return Map<Long, Set < Long>> 源单据分录id，下游单据分录id
     */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String sourceEntityName,
                                                            String sourceEntryName, Long[] sourceEntryIds, String targetEntityName){
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Map<Long, Map<String, Set<Long>>> allTargetRowIdsMap =
                loadAllTargetRowIdsMap(sourceEntityName, sourceEntryName, sourceEntryIds);
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : allTargetRowIdsMap.entrySet()) {
            // Entries with no rows in the requested entity get an empty default and are skipped.
            // For example, entry 7 -> {B:{11}, C:{21}} with target "C" gives 7 -> {21}.
            Set<Long> specifiedTargetEntryIds = entry.getValue().getOrDefault(targetEntityName, new HashSet<Long>(16));
            if (ObjectUtils.isEmpty(specifiedTargetEntryIds)) {
                continue;
            }
            result.put(entry.getKey(), specifiedTargetEntryIds);
        }
        return result;
    }
    
    /**
     * 加载指定单据分录行下游单据(全链路多层级)
     * (假设A->B->C, 要得到B、C, 使用A对B进行操作)
     *
     * @param sourceEntityName 源单据名称
     * @param sourceEntryName  源单据分录名称
     * @param sourceEntryIds           源单据分录id
     * @return Map<Long, Map<String, Set<Long>>> 源单据分录id，(下游单据名称，下游单据分录id)
     */
    public static Map<Long, Map<String, Set<Long>>> loadAllTargetRowIdsMap(String sourceEntityName,
                                                            String sourceEntryName, Long[] sourceEntryIds){
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>(16);
        // Link-down trees are loaded per entry row, so the filter below matches on entry id, not
        // bill id.
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(sourceEntityName, sourceEntryName, sourceEntryIds);
        // No link data returns an empty map, and so does an entry id with no matching node.
        if (bfRowLinkDownNodes == null || bfRowLinkDownNodes.size() < 1) {
            return result;
        }
        for (Long entryId : sourceEntryIds) {
            List<BFRowLinkDownNode> nodes = bfRowLinkDownNodes.stream().filter(bfRowLinkUpNode ->
                    bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0).collect(Collectors.toList());
            for (BFRowLinkDownNode node : nodes) {
                // Each matching node gets a fresh map that is stored with put under entryId. If
                // several nodes share the entry id, the map of the last one is the one kept.
                Map<String, Set<Long>> resultMap = new HashMap<>();
                findTargetNodesByEntry(node, entryId, resultMap);
                result.put(entryId, resultMap);
            }
        }
        return result;
    }

    /**
     * 通过源单据分录行，查找目标单据的分录行
     *
     * @param node    当前下游节点
     * @param entryId 源单据分录id
     * @param resultMap   下游节点行id
     */
    private static void findTargetNodesByEntry(BFRowLinkDownNode node, Long entryId, Map<String, Set<Long>> resultMap) {
        // 跳过起始节点，只记录下游节点
        if (node.getRowId().getEntryId().compareTo(entryId) != 0) {
            TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(node.getRowId().getMainTableId());
            String targetEntityName = tableDefine.getEntityNumber();
            Set<Long> exitsSet = resultMap.get(targetEntityName);
            if (exitsSet == null) {
                exitsSet = new HashSet<>();
                resultMap.put(targetEntityName, exitsSet);
            }
            exitsSet.add(node.getRowId().getEntryId());
        }
        // 递归遍历下游节点
        for (BFRowLinkDownNode tNode : node.getTNodes().values()) {
            findTargetNodesByEntry(tNode, entryId, resultMap);
        }
    }
}
