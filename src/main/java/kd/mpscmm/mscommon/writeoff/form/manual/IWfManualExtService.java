/*
 * Extension hooks for the manual write-off form. Every method has a default body, so an
 * implementation overrides only the points it needs. The defaults contribute nothing (null, an
 * empty list or no action), except the two message methods, which return localized text.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 手工转核销单扩展服务
 */
public interface IWfManualExtService {

	/**
	 * 可以将基础过滤条件的字段返回
	 */
	default String manualWriteOffField(Long writeOffTypeId, String suffix) {
		// Null means no extra base filter field is supplied.
		return null;
	}

	/**
	 * 可以自定义过滤条件，比如不可更改的业务日期
	 */
	default List<Map<String, Object>> addFilterGrid(String entityNumber) {
		// An empty list means no custom filter entries are added.
		return Collections.emptyList();
	}
	
	/**
	 * 手动转核销拉待核销单据、带转核销记录 提示信息：存在主方辅方%s不一致的数据，请重新选择。
	 */
	default String wfManualConfirmMessage() {
		// The %s placeholder stays in the text for the caller to fill.
		return ResManager.loadKDString("存在主方辅方%s不一致的数据，请重新选择。", "IWfManualExtService_4", "mpscmm-mscommon-writeoff");
	}
	
	/**
	 * 手动转核销带转核销记录查询提示：单据(%s)需要增加组织和日期过滤条件。
	 */
	default String wfQueryCheckMessage(String name, String number) {
		// The bill name fills the single placeholder.
		return String.format(ResManager.loadKDString("单据(%s)需要增加组织和日期过滤条件。", "IWfManualExtService_9", "mpscmm-mscommon-writeoff"), name);
	}

	/**
	 * 当前核销单分录业务类型增加过滤条件
	 * @param curEntryKey 当前分录授权标识
	 * @param entityNumber 业务类型标识
	 * @param billFilters 过滤条件集合
	 * @param pageDataMap 页面数据
	 */
	default void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
	}
	
	/**
	 * 返回页面默认过滤条件
	 */
	default String addDefaultPageFilterConditon(IFormView iFormView, String curEntryKey) {
		// Null means the page gets no default filter.
		return null;
	}

	/***
	 * 核销单分录业务类型给相关字段按照业务逻辑赋值
	 */
	default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
	}

	/***
	 * 核销单分录业务类型给相关字段按照业务逻辑赋值
	 */
	default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey, IFormView iFormView) {
	}
	
	/**
	 * 核销单调用Rpc拉取业务数据时调用，用于构建参数
	 */
	default void putWfParam(Map<String, Object> params, IFormView iFormView) {
	}
	
	/**
	 * 设置查看核销历史记录的插件参数标识
	 */
	default String viewHistoryRecordParam() {
		// Null means no parameter key is supplied.
		return null;
	}
}
