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
	 * 反核销分布式事务插件执行
	 * @param records 反核销的核销记录
	 */
	default void kdtxBackWfPlugin(List<DynamicObject> records) {
	}
}
