package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 *  查询条件设置插件
 */
@SdkPublic
public interface IMatchPlugin extends IWriteOffBasePlugin{

	String TRACK_UP = "trackup";
	String TRACK_DOWN = "trackdown";
	String TRACK_NONE = "trackNone";

	/**
	 * 返回上下游的关联关系
	 * @param srcConfigObj 源单配置
	 * @param tgtConfigObj 目标单配置
	 * @return 关联关系
	 */
	default String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
		return TRACK_NONE;
	}

	/**
	 * 返回上下游生单的规则id
	 * @return 上下游生单的规则id
	 */
	default Set<Long> getMachRuleIds() {
		// Null, not an empty set, is the default.
		return null;
	}

	/**
	 * 提供使用条件匹配取代原有sql匹配
	 * @param writeOffObject 当前核销行
	 * @return 匹配中的每一个key
	 */
	default List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject) {
		return null;
	}

	/**
	 * 修改匹配条件
	 * @param srcAlias 源单别名
	 * @param mainWfObjs 核销分组参数
	 */
	default void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> mainWfObjs) {

	}

	/**
	 * 提供使用条件匹配取代原有sql匹配
	 * @param value 匹配的值
	 * @param targetEntity 目标实体
	 * @param targetEntryId 目标分录
	 * @return 源单匹配的查询条件
	 */
	default QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
		return null;
	}

	/**
	 * 修改匹配条件
	 * @param response 匹配结果
	 * @param srcValue 原单分录条件值
	 * @return true为允许核销
	 */
	@Deprecated
	default Boolean matchCompare(MatchPluginResult response, Object srcValue) {
		String matchValue = response.getMatchValue();
		String comparison = response.getComparison();
		// Compares as strings, not numbers, with the match value on the left: "10" vs "9" gives i
		// < 0, so ">" is false. A null srcValue is compared as the text "null".
		int i = matchValue.compareTo(String.valueOf(srcValue));
		switch (comparison){
			case ">":
				return i > 0;
			case "<":
				return i < 0;
			case "=":
				return i == 0;
			case ">=":
				return i >= 0;
			case "<=":
				return i <= 0;
			case "!=":
				return i != 0;
			// Any unrecognised operator allows the write-off; a null comparison throws at the
			// switch.
			default:
				return Boolean.TRUE;
		}
	}
}
