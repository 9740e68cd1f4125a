/*
 * Splits each generated sales-out bill entry into one row per matched consignment-sales entry
 * after an automatic write-off. getSrcIdToSaloutBillEntry polls each group's queues, with the
 * "sm_salesagency" queues as main elements and the rest as assist elements, and keys the resulting
 * split elements by generated entry id. doExeucte loads the consignment entry data once for all
 * groups and then walks each bill's entries. It reuses the entry for the first split element and
 * clones it for each further element, assigning the quantity and a running row number. Finally it
 * appends the clones and recalculates the bill.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoBillWriteOffGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AutoGenBillObj;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.AbstractMergeSplitHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.poll.MultiQueuePoller;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.poll.QueueElement;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.poll.QueueElementGroup;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.InvEntrustHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.BillUnitAndQtytHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.ImBillBotpHelp;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.model.AgencyWriteOffElement;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class AgencyRowSplitHandler extends AbstractMergeSplitHandler {

    private static final Log log = LogFactory.getLog(AgencyRowSplitHandler.class);

    /**
     * 是否将核销数量取反
     */
    private boolean negate = false;

    /**
     * When negate is true, every split row's quantity is negated before it is written; the
     * strategy passes true for the sales-return write-off type.
     */
    public AgencyRowSplitHandler(boolean negate) {
        this.negate = negate;
    }

    /**
     * 获取核销队列中委托代销单的分录ID集合
     */
    private Set<Long> getSalAgencyEntryIds(List<AutoBillWriteOffGroup> queues) {
        // A queue's kind is judged by its first element's entity name, so every candidate queue
        // must be non-empty or get(0) fails; the set keeps each consignment entry id once even
        // when it appears in several groups.
        Set<Long> salagencyEntryIds = new HashSet<>(16);
        for (AutoBillWriteOffGroup writeOffQueueGroup : queues) {
            List<IWriteOffQueue> candidateQueues = writeOffQueueGroup.getQueueGroup().getCandidateQueues();
            for (IWriteOffQueue iWriteOffQueue : candidateQueues) {
                List<WriteOffObjectBase> peekAll = iWriteOffQueue.peekAll();
                String wfBillEntityName = peekAll.get(0).getWFBillEntityName();
                if ("sm_salesagency".equals(wfBillEntityName)) {
                    for (WriteOffObjectBase baseObj : iWriteOffQueue.peekAll()) {
                        salagencyEntryIds.add((Long) baseObj.getPkValue());
                    }
                }
            }
        }
        return salagencyEntryIds;
    }

    @Override
    protected List<AutoBillWriteOffGroup> doExeucte(List<AutoBillWriteOffGroup> genAutoBillGroup) {
        // 获取生成的销售出库单分录到委托代销分录的拆分信息
        Map<Object, List<AgencyWriteOffElement>> allSaloutEntrySplitInfo = new HashMap<>(16);
        // Split info from all groups goes into one map keyed by generated entry id, so a bill's
        // entries are found whichever group produced them.
        for (AutoBillWriteOffGroup autoBillWriteOffGroup : genAutoBillGroup) {
            // Map<生成的销售出库分录Id,List<委托代销拆分信息>>
            Map<Object, List<AgencyWriteOffElement>> saloutEntrySplitInfo = getSrcIdToSaloutBillEntry(autoBillWriteOffGroup);
            MapUtils.mapMerge(allSaloutEntrySplitInfo, saloutEntrySplitInfo);
        }
        // 基础资料缓存
        Map<String, Map<Object, DynamicObject>> basecache = new HashMap<>(4);
        Set<Long> salAgencyEntryIds = getSalAgencyEntryIds(genAutoBillGroup);
        // 以委托代销分录Id为key的信息缓存
        Map<Long, Map<String, Object>> salesAgencyMaps = InvEntrustHelper.getSalesAgencyMapsInfo(salAgencyEntryIds, basecache);
        Map<String, String> unitConvertCache = new HashMap<>(16);
        List<DynamicObject> autoBillObjs = AutoBillWriteOffGroup.getAutoBillObjs(genAutoBillGroup);
        for (DynamicObject saloutBill : autoBillObjs) {
            // 校验必填字段
            InvEntrustHelper.validateSalOutBill(saloutBill);
            // seq runs per bill across all its split rows, not per entry, and becomes each row's
            // number; seq == 1 holds only on the first row, so header fields are set once per bill
            // from that row's consignment data.
            Long seq = 1L;
            DynamicObjectCollection genSaloutEntires = saloutBill.getDynamicObjectCollection("billentry");
            List<DynamicObject> newLines = new ArrayList<>();
            // Only the bill's original entries are walked here; clones wait in newLines.
            for (DynamicObject genSaloutEntry : genSaloutEntires) {
                List<AgencyWriteOffElement> infos = allSaloutEntrySplitInfo.get(genSaloutEntry.getPkValue());
                // An entry with no split info fails the whole run; this includes entries skipped
                // earlier for having no link rows.
                if (infos == null) {
                    throw new KDBizException("splitInfo not exist:" + genSaloutEntry.getPkValue());
                }
                // 基本数量
                BigDecimal oribaseQty = genSaloutEntry.getBigDecimal("baseqty");
                // 辅助数量
                BigDecimal ori2ndQty = genSaloutEntry.getBigDecimal("qtyunit2nd");
                // 换算率
                BigDecimal unitRate = getUnitConvert(genSaloutEntry, unitConvertCache);

                // The original quantities and rate are read before the first split row overwrites
                // this same entry, so every split row is given the unsplit values.
                AgencyWriteOffElement srcElemnt = null;
                // Example: if one source sales-out entry was matched with two consignment entries
                // for 6 and 4, infos holds two elements; the entry itself takes 6 with row 1 and a
                // clone takes 4 with row 2.
                for (int i = 0; i < infos.size(); i++) {
                    AgencyWriteOffElement elemnt = infos.get(i);
                    Object salAgencyEntryId = elemnt.getAgencyWfObj().getPkValue();
                    BigDecimal curqty = elemnt.getNumber();
                    if (negate) {
                        curqty = curqty.negate();
                    }
                    Map<String, Object> salesAgencyEntryInfo = salesAgencyMaps.get(salAgencyEntryId);
                    if (seq == 1) {
                        // 设置表头上不需要重复计算的字段
                        InvEntrustHelper.setSalOutProp(saloutBill, salesAgencyEntryInfo, basecache);
                    }
                    DynamicObject curSalOutBillEntry = genSaloutEntry;
                    if (i == 0) {
                        srcElemnt = elemnt;
                    } else {
                        // The clone gets this bill as parent and a fresh entry id, so it stands as
                        // a separate entry of the same bill.
                        DynamicObject salOutBillSplitEntry = (DynamicObject)OrmUtils.clone(genSaloutEntry, false, true);
                        salOutBillSplitEntry.setParent(saloutBill);
                        // 给拆行分录生成Id
                        DynamicObjectUtil.setBilEntrylId(salOutBillSplitEntry);
                        newLines.add(salOutBillSplitEntry);
                        curSalOutBillEntry = salOutBillSplitEntry;
                        // 维护委托代销拆分信息与拆行分录的关系
                        if (srcElemnt == null || srcElemnt.getGroup() != elemnt.getGroup()) {
                            elemnt.replaceAutoGenEntry(salOutBillSplitEntry, genSaloutEntry);
                        } else {
                            elemnt.addNewAutoGenEntry(salOutBillSplitEntry);
                        }
                    }
                    // 设置分录相关的值
                    InvEntrustHelper.setSalOutEntryProp(curSalOutBillEntry, salesAgencyEntryInfo, seq, oribaseQty, ori2ndQty, unitRate, basecache, curqty);
                    seq++;
                }
            }
            // Clones are appended only after the entry loop, so the loop never meets the rows it
            // created.
            if (!newLines.isEmpty()) {
                // 将新生成的分录加入到集合中
                genSaloutEntires.addAll(newLines);
            }
            // 所有分录设置完成之后，重新计算单据字段
            ImBillBotpHelp.reCalFields(saloutBill, "im_saloutbill");
        }
        return genAutoBillGroup;
    }

    /**
     * 获取物料基本单位与销售单位之间的换算率
     */
    private BigDecimal getUnitConvert(DynamicObject genSaloutEntry, Map<String, String> unitConvertCache) {
        // The material may be held as a loaded object or as its raw id; both become a Long id.
        Object material = genSaloutEntry.get("materialmasterid");// 父物料
        Long materialmasterid;
        if (material instanceof DynamicObject) {
            materialmasterid = (Long)((DynamicObject)material).getPkValue();
        } else {
            materialmasterid = (Long)material;
        }
        DynamicObject baseUnit = genSaloutEntry.getDynamicObject("baseunit");// 基本单位
        DynamicObject unit = genSaloutEntry.getDynamicObject("unit");// 销售单位
        // The rate cache is shared across all bills in doExeucte, so a repeated material and unit
        // pair can be served from it.
        return BillUnitAndQtytHelper.getUnitRateConv(materialmasterid, (Long)baseUnit.getPkValue(), (Long)unit.getPkValue(), unitConvertCache);
    }

    /**
     * 获取生成的销售出库单分录到委托代销分录的拆分信息
     */
    private Map<Object, List<AgencyWriteOffElement>> getSrcIdToSaloutBillEntry(AutoBillWriteOffGroup autoBillWriteOffGroup) {
        // 上游分录ID到生成分录的映射
        Map<Object, DynamicObject> srcToTargetEntry = new HashMap<>(16);
        // Generated entries are keyed by the source entry id in their first link row; any further
        // link rows are ignored.
        for (AutoGenBillObj autoGenBillObj : autoBillWriteOffGroup.getGenObjs()) {
            // 生成的销售出库分录
            DynamicObject genSaloutEntry = autoGenBillObj.getObj();
            DynamicObjectCollection linkEntries = genSaloutEntry.getDynamicObjectCollection("billentry_lk");
            // An entry without link rows is only logged here, but doExeucte later throws for it
            // because no split info is keyed by its id.
            if (linkEntries == null || linkEntries.isEmpty()) {
                log.info("委托代销拆行——生成单分录关联关系为空。");
                continue;
            }
            // 上游单据分录ID
            Object linkId = linkEntries.get(0).get("billentry_lk_sid");
            srcToTargetEntry.put(linkId, genSaloutEntry);
        }

        // Consignment queues feed the main side and all other queues the assist side, each element
        // weighted by its write-off number.
        MultiQueuePoller<WriteOffObjectBase> poller = new MultiQueuePoller<>();
        List<IWriteOffQueue> candidateQueues = autoBillWriteOffGroup.getQueueGroup().getCandidateQueues();
        for (IWriteOffQueue iWriteOffQueue : candidateQueues) {
            List<WriteOffObjectBase> peekAll = iWriteOffQueue.peekAll();
            String wfBillEntityName = peekAll.get(0).getWFBillEntityName();
            // 委托代销
            if ("sm_salesagency".equals(wfBillEntityName)) {
                for (WriteOffObjectBase baseObj : iWriteOffQueue.peekAll()) {
                    poller.addMainElement(baseObj, baseObj.getWriteOffNumber());
                }
            }else {
                // 销售出库
                for (WriteOffObjectBase baseObj : iWriteOffQueue.peekAll()) {
                    poller.addAssistElement(baseObj, baseObj.getWriteOffNumber());
                }
            }
        }

        // Each assist element in a polled group becomes one split element that pairs the source
        // sales-out entry with that group's consignment entry and the number it was matched for.
        List<QueueElementGroup<WriteOffObjectBase>> pollQueue = poller.pollQueue();
        Map<Object, List<AgencyWriteOffElement>> splitInfos = new HashMap<>(16);
        for (QueueElementGroup<WriteOffObjectBase> queue : pollQueue) {
            for (QueueElement<WriteOffObjectBase> elments : queue.getAssistQueueElement()) {
                WriteOffObjectBase salAgencyObj = queue.getMainQueueElement().getElement();
                Object matchedSaloutEntryId = elments.getElement().getPkValue();
                // The assist element's id is a source entry id, matching the link source ids
                // stored above.
                DynamicObject genSaloutBillEntry = srcToTargetEntry.get(matchedSaloutEntryId);
                AgencyWriteOffElement agencyWriteOffElement = new AgencyWriteOffElement(genSaloutBillEntry, elments.getNumber());
                // 设置核销对象信息
                agencyWriteOffElement.setInfo(salAgencyObj, elments.getElement(), autoBillWriteOffGroup);
                // Elements accumulate in a list per generated entry id, so an entry matched
                // several times gets several elements and is split into that many rows.
                MapUtils.mapGetListValue(splitInfos, genSaloutBillEntry.getPkValue()).add(agencyWriteOffElement);
            }
        }
        return splitInfos;
    }
}
