/*
 * Common base of write-off extension plugins: each one names the write-off type ids it serves and
 * may list bill fields to load in advance, none by default.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 *  核销扩展插件基础接口
 */
@SdkPublic
public interface IWriteOffBasePlugin {

	/**
	 * 插件适用的核销类别
	 * @return 核销类别id集合
	 */
	Set<Long> getWriteOffTypeIds();

	/**
	 * 插件需要预先加载的单据字段
	 * @return key:单据标识，value:字段标识集合
	 */
	default Map<String, Set<String>> preparePropKey() {
		return new HashMap<>(2);
	}
}
