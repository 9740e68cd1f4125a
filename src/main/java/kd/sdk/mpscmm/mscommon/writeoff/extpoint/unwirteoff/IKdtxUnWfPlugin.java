package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 *  反核销分布式事务插件，在反核销时以最终一致性服务执行
 */
@SdkPublic
public interface IKdtxUnWfPlugin extends IWriteOffBasePlugin {

	/**
	 * 反核销分布式事务插件执行；默认不登记分布式事务分支（只参与其它反核销扩展的插件无需实现）
	 * @param records 反核销的核销记录
	 */
	default void kdtxBackWfPlugin(List<DynamicObject> records) {
		// 默认无分布式事务处理
	}
}
