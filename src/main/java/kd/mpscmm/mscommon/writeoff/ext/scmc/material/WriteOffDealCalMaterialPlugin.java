/*
 * Hands write-off records for three write-off types to the inventory costing service after they
 * are produced. afterWfRecordStrategy skips null or empty lists. Otherwise it makes one remote
 * call with the action name from getCalActionName, a null second argument and all the records as
 * an array.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.material;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销后存货评估的处理
 */
public class WriteOffDealCalMaterialPlugin implements IWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(WriteOffDealCalMaterialPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_IN,WriteOffTypeIdConst.HXLB_OS_PURIN,
                WriteOffTypeIdConst.HXLB_PUR_OMRETURN);
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        logger.info("核销后处理存货核算开始.");
        // Null or empty lists end here, so the service is never called without records.
        if (CollectionUtils.isEmpty(records)) {
            logger.info("未生成对应的核销记录.");
            return;
        }
        // Calls doService of CalBizService in the fi/cal application, passing all records in one
        // call.
        DispatchServiceHelper.invokeBizService("fi","cal","CalBizService",
                "doService",new Object[] {getCalActionName(),null,records.toArray(new DynamicObject[records.size()])});
        logger.info("调用存货核算微服务结束.");

    }

    private Object getCalActionName() {
        return "MATERIALWRITEOFF";
    }
}
