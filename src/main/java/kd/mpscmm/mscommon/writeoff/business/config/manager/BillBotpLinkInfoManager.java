/*
 * Finds, for each requested write-off object of a source bill, the rows of a target entity linked
 * to it by BOTP, walking either upstream or downstream. Both public methods follow the same path:
 * they resolve the target table id and normalise the entry key, then load link nodes through
 * BFTrackerServiceHelper. Each root node is then mapped to its write-off object id and dropped if
 * it was not requested. Finally the node's source or target children are walked recursively,
 * collecting the first row found on each branch whose main table is the target table. The class
 * keeps no state between calls.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据BOTP关联关系查询：按核销对象（源单分录）追溯上游或下游的目标单据行
 */
public class BillBotpLinkInfoManager {

	/**
	 * 向上追溯：源单核销对象的上游目标单据行
	 *
	 * @param srcEntity 源单标识
	 * @param srcMainFieldEntry 源单核销字段所在分录
	 * @param billToEntryIds 源单id -> 核销对象id（分录id，表头核销时为单据id）
	 * @param tgtEntity 目标单标识
	 * @return 核销对象id -> 目标单据行
	 */
	public Map<Long, List<BFRowId>> findLinkUpNodes(String srcEntity, String srcMainFieldEntry,
			Map<Long, Set<Long>> billToEntryIds, String tgtEntity) {
		// Each tracked node is recognised as a target row by comparing its main table id with this
		// value, so it is resolved once per call.
		Long tgtTableId = EntityMetadataCache.loadTableDefine(tgtEntity, tgtEntity).getTableId();
		// An empty key means the write-off field sits on the header and links are traced per bill
		// rather than per entry.
		String entryKey = getEntryKey(srcEntity, srcMainFieldEntry);
		// All bill ids are passed, plus the union of entry ids, or null at header level.
		List<BFRowLinkUpNode> nodes = BFTrackerServiceHelper.loadLinkUpNodes(srcEntity,
				entryKey, getBillIds(billToEntryIds), getEntryIds(billToEntryIds, entryKey), null);
		Map<Long, List<BFRowId>> result = new HashMap<>(16);
		// A null node list yields an empty map rather than null.
		if (nodes == null) {
			return result;
		}
		for (BFRowLinkUpNode node : nodes) {
			// At header level the object id is the bill id, otherwise the entry id.
			Long srcObjId = getWriteOffObjectId(node.getRowId(), entryKey);
			// Entry ids are sent to the tracker as one flattened set, so this per-bill check is
			// needed. With {100:{11}, 200:{12}}, a node for bill 100, entry 12, is skipped.
			if (!isRequested(billToEntryIds, node.getRowId().getBillId(), srcObjId)) {
				continue;
			}
			// Every requested object that has a node gets an entry, even if no target row is
			// reached, and rows are appended without de-duplication.
			List<BFRowId> tgtRows = result.computeIfAbsent(srcObjId, k -> new ArrayList<>(4));
			// The walk starts at the children, so the root row is never itself matched against the
			// target table.
			for (BFRowLinkUpNode sourceNode : node.getSNodes().values()) {
				collectUpRows(sourceNode, tgtTableId, tgtRows);
			}
		}
		return result;
	}

	/**
	 * 向下追溯：源单核销对象的下游目标单据行
	 *
	 * @param srcEntity 源单标识
	 * @param srcMainFieldEntry 源单核销字段所在分录
	 * @param billToEntryIds 源单id -> 核销对象id（分录id，表头核销时为单据id）
	 * @param tgtEntity 目标单标识
	 * @return 核销对象id -> 目标单据行
	 */
	public Map<Long, List<BFRowId>> findLinkDownNodes(String srcEntity, String srcMainFieldEntry,
			Map<Long, Set<Long>> billToEntryIds, String tgtEntity) {
		Long tgtTableId = EntityMetadataCache.loadTableDefine(tgtEntity, tgtEntity).getTableId();
		String entryKey = getEntryKey(srcEntity, srcMainFieldEntry);
		List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes(srcEntity,
				entryKey, getBillIds(billToEntryIds), getEntryIds(billToEntryIds, entryKey), null);
		Map<Long, List<BFRowId>> result = new HashMap<>(16);
		if (nodes == null) {
			return result;
		}
		for (BFRowLinkDownNode node : nodes) {
			Long srcObjId = getWriteOffObjectId(node.getRowId(), entryKey);
			if (!isRequested(billToEntryIds, node.getRowId().getBillId(), srcObjId)) {
				continue;
			}
			List<BFRowId> tgtRows = result.computeIfAbsent(srcObjId, k -> new ArrayList<>(4));
			for (BFRowLinkDownNode targetNode : node.getTNodes().values()) {
				collectDownRows(targetNode, tgtTableId, tgtRows);
			}
		}
		return result;
	}

	/**
	 * 在上游节点中查找目标单据的行，找到目标单后不再继续向上
	 */
	private void collectUpRows(BFRowLinkUpNode node, Long tgtTableId, List<BFRowId> tgtRows) {
		// Once a target row is found the branch stops, so target rows further upstream on the same
		// branch are not collected.
		if (tgtTableId.equals(node.getRowId().getMainTableId())) {
			tgtRows.add(node.getRowId());
			return;
		}
		for (BFRowLinkUpNode sourceNode : node.getSNodes().values()) {
			collectUpRows(sourceNode, tgtTableId, tgtRows);
		}
	}

	/**
	 * 在下游节点中查找目标单据的行，找到目标单后不再继续向下
	 */
	private void collectDownRows(BFRowLinkDownNode node, Long tgtTableId, List<BFRowId> tgtRows) {
		// Downstream mirror of the upstream check: the first target row on a branch ends that
		// branch.
		if (tgtTableId.equals(node.getRowId().getMainTableId())) {
			tgtRows.add(node.getRowId());
			return;
		}
		for (BFRowLinkDownNode targetNode : node.getTNodes().values()) {
			collectDownRows(targetNode, tgtTableId, tgtRows);
		}
	}

	/**
	 * 核销字段在表头时按表头追溯
	 */
	private String getEntryKey(String srcEntity, String srcMainFieldEntry) {
		// A null, empty or case-insensitively equal-to-entity key all mean the header level.
		if (StringUtils.isEmpty(srcMainFieldEntry) || srcEntity.equalsIgnoreCase(srcMainFieldEntry)) {
			return "";
		}
		return srcMainFieldEntry;
	}

	private Long getWriteOffObjectId(BFRowId rowId, String entryKey) {
		// The same rule as getEntryKey decides bill id versus entry id, keeping it consistent with
		// the ids passed to the tracker.
		return StringUtils.isEmpty(entryKey) ? rowId.getBillId() : rowId.getEntryId();
	}

	private boolean isRequested(Map<Long, Set<Long>> billToEntryIds, Long billId, Long srcObjId) {
		Set<Long> objIds = billToEntryIds.get(billId);
		// A bill id missing from the map counts as not requested instead of failing.
		return objIds != null && objIds.contains(srcObjId);
	}

	private Long[] getBillIds(Map<Long, Set<Long>> billToEntryIds) {
		return billToEntryIds.keySet().toArray(new Long[0]);
	}

	private Long[] getEntryIds(Map<Long, Set<Long>> billToEntryIds, String entryKey) {
		if (StringUtils.isEmpty(entryKey)) {
			// At header level no entry filter is passed to the tracker.
			return null;
		}
		// Entry ids from all bills are merged into one set, so duplicates collapse.
		Set<Long> entryIds = new HashSet<>(16);
		for (Set<Long> ids : billToEntryIds.values()) {
			entryIds.addAll(ids);
		}
		return entryIds.toArray(new Long[0]);
	}
}
