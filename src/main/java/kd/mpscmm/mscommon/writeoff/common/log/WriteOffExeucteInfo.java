/*
 * Collects failure reasons from write-off execution into three maps and renders them as text for
 * export. Every addInfo and addInfos overload ends in the five-argument addInfo, passing 0 for the
 * ids it lacks. A nonzero scheme id routes the reason to schemeInfos. Otherwise a "billId-typeId"
 * key is built, and a reason without an object id goes to executeFailInfos. A reason with an
 * object id goes to erroInfoEntryIds, grouped by reason. The lookups and exportErroInfo read those
 * maps back.
 */
package kd.mpscmm.mscommon.writeoff.common.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * @description 核销执行结果信息对象
 */
public class WriteOffExeucteInfo {

	/** 方案 - 错误信息 */
	private Map<Long, String> schemeInfos;
	/** 单据ID - 错误信息 */
	private Map<String, Map<String, Set<Object>>> erroInfoEntryIds;

	/**
	 * Key "billId-typeId" maps to the reasons recorded for that pair, with repeats kept in order.
	 */
	private Map<String, List<String>> executeFailInfos;

	public WriteOffExeucteInfo() {
		schemeInfos = new HashMap<>(16);
		erroInfoEntryIds = new HashMap<>(16);
		executeFailInfos = new HashMap<>(16);
	}

	public void addInfo(List<WriteOffObject> wfObjs, Long schemeId, String failReason) {
		for (WriteOffObject wfObj : wfObjs) {
			addInfo(wfObj.getWriteOffBillPk(), wfObj.getTypeConfig().getId(), wfObj.getWriteOffObjectPk(), schemeId, failReason);
		}
	}

	public void addInfo(List<WriteOffObject> wfObjs, String failReason) {
		// Scheme id 0 keeps these reasons out of schemeInfos and routes them by bill and type.
		addInfo(wfObjs, 0L, failReason);
	}

	public void addInfos(DynamicObject[] objs, String failReason) {
		for (DynamicObject obj : objs) {
			// Type and object id are both 0, so each primary key lands in executeFailInfos under
			// "pk-0".
			addInfo(obj.getPkValue(), 0L, 0L, 0L, failReason);
		}
	}

	public void addInfos(Collection<Object> billIds, String failReason) {
		for (Object objId : billIds) {
			addInfo(objId, 0L, 0L, 0L, failReason);
		}
	}

	public void addInfo(Object billId, String failReason) {
		addInfo(billId, 0L, 0L, 0L, failReason);
	}

	public void addInfo(Object billId, Long wftTypeId, String failReason) {
		addInfo(billId, wftTypeId, 0L, 0L, failReason);
	}

    /**
     * 添加执行错误信息
     * 
     * @param billId          原始单据ID
     * @param wfTypeId        核销类型配置ID
     * @param wfObjId         核销对象ID
     * @param wfSchemeId      核销方案ID
     * @param failReason      失败原因
     */
	public void addInfo(Object billId, Long wfTypeId, Object wfObjId, Long wfSchemeId, String failReason) {
		// A nonzero scheme id takes priority over bill and object, and a second reason for the
		// same scheme replaces the first.
		if (Long.compare(wfSchemeId, 0L) != 0) {
			schemeInfos.put(wfSchemeId, failReason);
			return;
		}
		String key = buildKey(billId, wfTypeId);
		// wfObjId must be null or a Long, since the cast from Object unboxes a Long; null or 0
		// means the reason applies to the bill and type as a whole.
		if (Objects.isNull(wfObjId) || Long.compare((long)wfObjId, 0L) == 0) {
			MapUtils.mapGetListValue(executeFailInfos, key).add(failReason);
			return;
		}
		Map<String, Set<Object>> erroInfos = MapUtils.mapGetMapValue(erroInfoEntryIds, key);
		// The same reason under the same key accumulates object ids in one set, so an id added
		// twice is kept once.
		MapUtils.mapGetSetValue(erroInfos, failReason).add(wfObjId);
	}

	/**
	 * 获取单据ID对应执行错误信息
	 * 
	 * @param billId 原始单据ID
	 * @return 对应原始单据执行失败原因列表
	 */
	public List<String> getBillInfoByBillId(Object billId) {
		// Only reasons recorded with type 0 are found here; the result is null when none exist.
		return executeFailInfos.get(buildKey(billId, 0L));
	}
	
	/**
	 * 获取单据ID对应执行错误信息
	 * 
	 * @param billId 原始单据ID
	 * @return 对应原始单据执行失败原因信息列表，不区分核销类型
	 */
	public List<String> getInfoByBillId(Object billId) {
		List<String> infos = new ArrayList<>(16);
		for (Entry<String, List<String>> infoEntry : executeFailInfos.entrySet()) {
			// The trailing "-" keeps ids that only share a prefix apart: for bill 12, keys "12-0"
			// and "12-5" match but "123-0" does not.
			if (infoEntry.getKey().startsWith(String.valueOf(billId) + "-")) {
				infos.addAll(infoEntry.getValue());
			}
		}
		return infos;
	}

	/**
	 * For example, bill 1001 with type 5 gives "1001-5".
	 */
	private String buildKey(Object billId, Long wfTypeId) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(billId));
		sb.append("-");
		sb.append(wfTypeId);
		return sb.toString();
	}
	
	/** infos getter */

	public Map<Long, String> getSchemeInfos() {
		return schemeInfos;
	}

	public Map<String, List<String>> getExecuteFailInfos() {
		return executeFailInfos;
	}

	public Map<String, Map<String, Set<Object>>> getErroInfoEntryIds() {
		return erroInfoEntryIds;
	}

	/**
	 * 获取错误信息字符串，用于导出日志
	 * 
	 * @return 错误信息拼凑成的字符串
	 */
	public String exportErroInfo() {
		final StringBuilder sb = new StringBuilder();
		// 获取单据错误信息
        Map<String, List<String>> exeucteFailInfos = getExecuteFailInfos();
		if (!exeucteFailInfos.isEmpty()) {
			// Each block gets a header naming the parts of its keys, followed by one line per
			// entry.
			sb.append("billId - wftypeId\n");
			for (Entry<String, List<String>> failInfoEntry : exeucteFailInfos.entrySet()) {
				sb.append(failInfoEntry.getKey());
				sb.append(" : ");
                sb.append(String.valueOf(failInfoEntry.getValue()));
				sb.append("\n");
			}
		}
		Map<String, Map<String, Set<Object>>> erroInfoEntryIds = getErroInfoEntryIds();
		if (!erroInfoEntryIds.isEmpty()) {
			sb.append("billId - wftypeId - erroInfo - entryInfo\n");
			for (Entry<String, Map<String, Set<Object>>> failInfoEntry : erroInfoEntryIds.entrySet()) {
				for (Entry<String, Set<Object>> erroInfo : failInfoEntry.getValue().entrySet()) {
					sb.append(failInfoEntry.getKey());
					sb.append(" - ");
					sb.append(erroInfo.getKey());
					sb.append(" : ");
					Set<Object> erroEntryIds = erroInfo.getValue();
					// Over 100 object ids, only 100 are printed, then a marker; which 100 depends
					// on HashSet iteration order.
					if (erroEntryIds.size() > 100) {
						Set<Object> preEntryIds = new HashSet<>(100);
						for (Object erroEntry : erroEntryIds) {
							if (preEntryIds.size() >= 100) {
								break;
							}
							preEntryIds.add(erroEntry);
						}
						sb.append(String.valueOf(preEntryIds));
						sb.append("……pre 100");
					} else {
						sb.append(String.valueOf(erroEntryIds));
					}
					sb.append("\n");
				}
			}
		}
		Map<Long, String> schemeInfos = getSchemeInfos();
		if (!schemeInfos.isEmpty()) {
			sb.append("schemeId - erroInfo\n");
			for (Entry<Long, String> schemeInfo : schemeInfos.entrySet()) {
				sb.append(schemeInfo.getKey());
				sb.append(" : ");
				sb.append(schemeInfo.getValue());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
