/*
 * Turns a failed operation result into a KDBizException carrying its error detail; a null or
 * successful result returns quietly.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 单据操作结果处理
 */
public class OperationHelper {

    /**
     * 校验操作结果，操作失败时抛出操作的错误信息
     * @param result 操作结果
     */
    public static void assertResult(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        throw new KDBizException(CommonUtils.getErrDetail(result));
    }
}
