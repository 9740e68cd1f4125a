package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 *  核销对象过滤插件
 */
@SdkPublic
public interface IFilterPlugin extends IWriteOffBasePlugin {

	/**
	 * 核销开始时条件过滤，从集合中移除不参与核销的对象
	 * @param writeOffObjects 可核销对象集合
	 */
	void filterCondition(List<WriteOffObjectArgs> writeOffObjects);
}
