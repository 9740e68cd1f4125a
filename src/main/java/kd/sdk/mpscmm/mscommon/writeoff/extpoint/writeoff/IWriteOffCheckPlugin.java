package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销校验插件
 * 特别注意：
 *  checkWithoutException()：此接口为核销与反核销校验
 *  batchCheck()：此接口为核销前的主流程的检查（不包含仅选中单据进行的检查，如：checkClosedCommon等），可重写 <b>listener.method</b>
 */
@SdkPublic
public interface IWriteOffCheckPlugin extends IWriteOffBasePlugin {

	/**
	 * 校验
	 *
	 * @param recordBill 核销业务对象
	 * @return 是否成功
	 * @deprecated
	 */
	@Deprecated
	default boolean check(DynamicObject recordBill) {
		return true;
	}

	/**
	 * 重写批量校验 对应 <b>listener.method</b>
	 *
	 * @param records 业务对象
	 * @return 是否成功
	 */
	default boolean batchCheck(List<DynamicObject> records) {
		for (DynamicObject recordBill : records) {
			if (!this.check(recordBill)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 核销及反核销校验(无异常抛出版)
	 *
	 * @param recordBill 核销队列对象
	 * @return true - 正常 false - 拦截
	 */
	default boolean checkWithoutException(DynamicObject recordBill) {
		return true;
	}
}
