/*
 * Supplies localized short labels for the write-off module, such as filter sources, id pairs, link
 * names and batch query. Each label is loaded by key from the mpscmm-mscommon-writeoff project,
 * and two methods fill a {0} marker through the argument array.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

public class NounLang {

	/**
	 * Only the class's simple name fills {0}, so a class com.x.MyFilter shows as MyFilter.
	 */
	public static String extFilter(Class<?> clazz) {
		return ResManager.loadKDString("扩展过滤插件【{0}】", "extFilter", "mpscmm-mscommon-writeoff", new Object[] {clazz.getSimpleName()});
	}

	public static String manualFilter() {
		return ResManager.loadKDString("手工页面过滤", "manualFilter", "mpscmm-mscommon-writeoff", new Object[0]);
	}

	public static String trackWFBaseData() {
		return  ResManager.loadKDString("联查核销配置", "trackWFBaseData", "mpscmm-mscommon-writeoff", new Object[0]);
	}

	public static String idAndEntryId() {
		return  ResManager.loadKDString("单据id，分录id", "idAndEntryId", "mpscmm-mscommon-writeoff", new Object[0]);
	}

	public static String bizIdAndBizEntryId() {
		return  ResManager.loadKDString("业务单据id，业务单据分录id", "bizIdAndBizEntryId", "mpscmm-mscommon-writeoff", new Object[0]);
	}

	public static String botpLink() {
		return  ResManager.loadKDString("关联关系", "botpLink", "mpscmm-mscommon-writeoff", new Object[0]);
	}

	/**
	 * The key string fills {0} unchanged, so it appears inside the parentheses.
	 */
	public static String mainField(String key) {
		return  ResManager.loadKDString("核销主字段({0})", "mainField", "mpscmm-mscommon-writeoff", new Object[]{key});
	}

	public static String hintQuery() {
		return  ResManager.loadKDString("批量查询", "hintQuery", "mpscmm-mscommon-writeoff", new Object[0]);
	}

}
