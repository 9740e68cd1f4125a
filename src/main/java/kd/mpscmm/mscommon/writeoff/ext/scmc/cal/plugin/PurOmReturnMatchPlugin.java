/*
 * Links an outsourcing purchase inbound bill (im_ospurinbill) to the material requisition out
 * bills (im_osmaterialreqoutbill) that appear in the write-off records of the earlier
 * im_ospurinbill rows it was created from. matchCondition packs the object's bill entity, bill id,
 * entry entity and entry id into one '#'-joined string. getMatchFilter expects that four-part
 * string and walks the link-up tree loaded through BFTrackerServiceHelper back to earlier
 * im_ospurinbill rows. It then reads those rows' im_oswfrecord entries and turns the requisition
 * bill and entry ids found there into a filter on the target. If a step finds nothing, the filter
 * it returns matches no rows.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 委外采购入库匹配规则新增插件，实现匹配条件和过滤条件自定义
 *
 */
public class PurOmReturnMatchPlugin implements IMatchPlugin {

    private static final Log logger = LogFactory.getLog(PurOmReturnMatchPlugin.class);

    /**
     * 获取插件维度
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Limits this plugin to the write-off type in HXLB_PUR_OMRETURN; getMachRuleIds does the
        // same for match rules with PPGZ_PUR_OMRETURN.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_OMRETURN);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_PUR_OMRETURN);
    }

    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        List<MatchPluginResult> results = new ArrayList<>(1);
        WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();
        String entityKey = writeOffObject.getWFBillEntityName();
        // Objects from any other bill get an empty list, so no match condition is added for them.
        if (!"im_ospurinbill".equals(entityKey)) {
            logger.info("PurOmReturnMatchPlugin:核销对象不是委外采购入库单");
            return results;
        }
        final Object billId = writeOffObject.getWfBillPk();
        final Object entryId = writeOffObject.getPkValue();
        final String entryKey = writeOffObject.getMainFieldEntityType().getName();

        MatchPluginResult response = new MatchPluginResult();
        StringBuilder matchInfoBuild = new StringBuilder();
        // Builds entity#billId#entryKey#entryId, so bill 100 and entry 200 give
        // im_ospurinbill#100#<entryKey>#200; getMatchFilter splits on '#' and reads the parts by
        // position, so the order here must stay in step with it.
        matchInfoBuild.append(entityKey);
        matchInfoBuild.append('#');
        matchInfoBuild.append(billId);
        matchInfoBuild.append('#');
        matchInfoBuild.append(entryKey);
        matchInfoBuild.append('#');
        matchInfoBuild.append(entryId);
        response.setMatchValue(matchInfoBuild.toString());
        response.setMatchName("puromreturn");
        response.setComparison(QCP.in);
        results.add(response);
        return results;
    }

    @Override
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntry) {
        logger.info("PurOmReturnMatchPlugin:开始构造过滤条件");
        // 1 != 1 is always false, so a non-requisition target, a null value, no upstream bill or
        // no requisition rows all end in an empty match.
        if (!"im_osmaterialreqoutbill".equals(targetEntity)) {
            logger.info("PurOmReturnMatchPlugin:目标单不是领料单:" + targetEntity);
            return QFilter.of("1 != 1");
        }

        if (value == null) {
            logger.info("PurOmReturnMatchPlugin:无匹配结果");
            return QFilter.of("1 != 1");
        }

        // 获取上游的委外采购入库单
        String[] values = value.toString().split("#");
        // Parts 1 and 3 must parse as longs; a value with fewer than four parts or with
        // non-numeric ids throws instead of returning the empty filter.
        String entityKey = values[0];
        Long billId = Long.valueOf(values[1]);
        String entryKey = values[2];
        Long entryId = Long.valueOf(values[3]);
        Set<Long> srcBillIds = new HashSet<>(8);
        Set<Long> srcBillEntryIds = new HashSet<>(8);
        // Fills both sets with the bill and entry ids of the nearest im_ospurinbill rows upstream
        // of this row; rows of the current bill itself are skipped.
        this.handleLinkUpNodes(entityKey, entryKey, billId, entryId, "im_ospurinbill", srcBillIds, srcBillEntryIds);
        if (srcBillIds.isEmpty()) {
            logger.info("PurOmReturnMatchPlugin:未找到上游委外采购入库单");
            return QFilter.of("1 != 1");
        }

        // 从核销记录中找到上游入库单对应的领料单
        QFilter recordQ = new QFilter("entry.billid", QCP.in, srcBillIds);
        // Loads the write-off records whose entries refer to those source bills and entries; one
        // record can hold entries of several bill types.
        recordQ.and("entry.billentryid", QCP.in, srcBillEntryIds);
        DynamicObject[] records = BusinessDataServiceHelper.load("im_oswfrecord",
                "entry.billid,entry.billentryid,entry.billtype", recordQ.toArray());
        Set<Long> reqOutIds = new HashSet<>(16);
        Set<Long> reqOutEntryIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String billType = entry.getDynamicObject("billtype").getString("number");
                // Keeps only the requisition out entries of those records, because they are the
                // rows the target filter must point at.
                if ("im_osmaterialreqoutbill".equals(billType)) {
                    reqOutIds.add(entry.getLong("billid"));
                    reqOutEntryIds.add(entry.getLong("billentryid"));
                }
            }
        }
        if (reqOutIds.isEmpty()) {
            logger.info("PurOmReturnMatchPlugin:从材料核销记录中没有获取到领料单");
            return QFilter.of("1 != 1");
        }
        QFilter targetFilter = new QFilter("id", QCP.in, reqOutIds);
        // Restricts the target by bill id and by the entry field the caller names in targetEntry,
        // using the collected entry ids.
        targetFilter.and(targetEntry, QCP.in, reqOutEntryIds);
        return targetFilter;
    }

    /**
     * 获取上游目标单的分录信息和id
     */
    private void handleLinkUpNodes(String curEntity, String curEntryKey, Long curId, Long curEntryId, String targetEntity, Set<Long> ids, Set<Long> entryIds) {
        // Loads the link-up tree for the one current bill row.
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey,
                new Long[]{curId}, new Long[]{curEntryId}, null);
        // 找到目标单设计器的主表Id
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
        Long upTableId = tableDefine.getTableId();
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            List<BFRowLinkUpNode> sourceNodes = PurOmReturnMatchPlugin.findSourceNodes(linkUpNode, upTableId, curId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                // The sets drop duplicates when several branches reach the same source row.
                ids.add(sourceNode.getRowId().getBillId());
                entryIds.add(sourceNode.getRowId().getEntryId());
            }
        }
    }

    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        // A node on the target table from another bill is collected, and its own sources are not
        // searched; a node of the current bill is walked through like any other, so the search
        // never stops at the starting row.
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0
                && node.getRowId().getBillId().compareTo(id) != 0) {
            // 是目标表也不是当前处理行
            nodes.add(node);
        } else {
            // Recurses into each source node; a node with no sources adds nothing, so a branch
            // that never reaches the target table adds no rows.
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(PurOmReturnMatchPlugin.findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }
}
