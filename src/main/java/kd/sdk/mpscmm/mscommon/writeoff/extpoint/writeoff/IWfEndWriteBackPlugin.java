/*
 * Declares an optional extension point that handles write-back records which ended abnormally,
 * grouped by database route key. Unless overridden, it selects no route keys and endWriteBack
 * ignores the records it receives.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 *  核销数据回写异常处理插件
 */
@SdkPublic
public interface IWfEndWriteBackPlugin extends IWriteOffBasePlugin{

	/**
	 * 当前方案需要处理的数据库方案类型
	 * @return 数据库类型
	 */
	default Set<String> handleDbRouteKey() {
		return Collections.emptySet();
	}

	/**
	 * 回写异常数据处理方法
	 * @param DBRouteKey 数据库名称
	 * @param records 数据集，业务对象为undo的数据,存在相同的billNo、srcBillEntryId、tgtBillEntryId、enterprise。
	 */
	default void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
	}
}
