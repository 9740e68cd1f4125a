package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 *  核销分布式事务插件，在核销记录生成后以最终一致性服务执行
 */
@SdkPublic
public interface IKdtxWfPlugin extends IWriteOffBasePlugin {

	/**
	 * 构建分布式事务插件执行参数
	 * @param recordKdtxParams 核销记录映射参数
	 * @return 分布式事务插件执行参数
	 */
	default Map<String, Object> getKdtxWfPluginParam(List<Map<String, Object>> recordKdtxParams) {
		return new HashMap<>(2);
	}

	/**
	 * 分布式事务插件执行
	 * @param records 核销记录
	 * @param param 分布式事务插件执行参数
	 */
	void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param);
}
