/*
 * Runs platform operations on bills that write-off produces. saveBillOp saves a batch using the
 * fixed option set from getOption. getErroInfo flattens a result's message and each of its error
 * or validation messages into one text.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 核销对单据执行操作的工具类
 */
public class OperationUtil {

    /**
     * 保存单据（核销自动生成的单据）
     *
     * @param bills 同一实体的单据
     * @return 操作结果，没有单据时返回 null
     */
    public static OperationResult saveBillOp(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return null;
        }
        // The entity is taken from the first bill, so every bill in the array must belong to that
        // same entity.
        String entityNumber = bills[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate("save", entityNumber, bills, getOption());
    }

    /**
     * 操作结果的错误信息
     *
     * @param result 操作结果
     * @return 错误信息
     */
    public static StringBuilder getErroInfo(OperationResult result) {
        StringBuilder erroInfo = new StringBuilder();
        // Messages are appended back to back with no separator, and a null top-level message is
        // appended as the text "null".
        erroInfo.append(result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            erroInfo.append(info.getMessage());
        }
        return erroInfo;
    }

    /**
     * 核销执行单据操作的参数：系统执行，不走工作流，不做反写互斥
     *
     * @return 操作参数
     */
    public static OperateOption getOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        return option;
    }
}
