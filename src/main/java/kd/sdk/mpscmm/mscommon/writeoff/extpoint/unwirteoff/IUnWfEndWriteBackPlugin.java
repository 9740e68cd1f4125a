package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 *  反核销数据回写结束处理插件
 */
@SdkPublic
public interface IUnWfEndWriteBackPlugin extends IWriteOffBasePlugin {

	/**
	 * 反核销回写结束后的数据处理
	 * @param DBRouteKey 数据库名称
	 * @param records 反核销的核销记录
	 */
	void endWriteBack(String DBRouteKey, List<DynamicObject> records);
}
