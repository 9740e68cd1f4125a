package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 最终一致性服务：核销自动生成的单据（已保存）执行生成结束插件
 * （KdtxWriteOffService.autoGenerateBillService 按生成单据类型注册）
 */
public class AutoGenerateBillService {

    private static final Log logger = LogFactory.getLog(AutoGenerateBillService.class);

    public void execute(Param param) {
        WfParam wfParam = (WfParam) param;
        long logId = wfParam.getLogId();
        try {
            // The config is rebuilt from the id carried in the param, not from any shared context.
            WriteOffTypeConfig typeConfig = WriteOffTypeConfig.buildById(wfParam.getWfTypeId());
            DynamicObject[] bills = loadBills(wfParam, typeConfig);
            logger.info(String.format("核销自动生成单据服务：核销类别【%s】，单据【%s】%s张", wfParam.getWfTypeId(),
                    wfParam.getBillNumber(), bills.length));
            // When no bills are found the hook is skipped, but the log is still marked successful.
            if (bills.length > 0) {
                new PluginFactory(null).createWriteOffPluginProxy(typeConfig).afterWfAutoGenerate(Arrays.asList(bills));
            }
            WriteOffLogHelper.updateTaskLogSuccess(logId);
        } catch (RuntimeException e) {
            logger.error("核销自动生成单据服务执行失败", e);
            WriteOffLogHelper.updateTaskLogFail(logId, e);
            throw e;
        }
    }

    /**
     * 参数 wf_autobillfullload 为是时整单加载，否则只加载主键及插件声明的预取字段
     */
    private DynamicObject[] loadBills(WfParam wfParam, WriteOffTypeConfig typeConfig) {
        String billNumber = wfParam.getBillNumber();
        // A full load brings every field of the entity. The other path selects only id plus the
        // fields that plugins declared for this bill number.
        if (WriteOffParamManager.autoBillFullLoad()) {
            return BusinessDataServiceHelper.load(wfParam.getIds().toArray(),
                    EntityMetadataCache.getDataEntityType(billNumber));
        }
        // A set is used so that a prepare field also named id is not selected twice; id plus two
        // declared fields gives a three-field select list.
        Set<String> fields = new HashSet<>(16);
        fields.add("id");
        // Prepare fields are keyed by bill number; with no entry for this bill, only id is loaded.
        Set<String> prepareFields = WfPluginExtFactory.getPrePareFieldMap(typeConfig).get(billNumber);
        if (prepareFields != null) {
            fields.addAll(prepareFields);
        }
        // The field list is joined from a HashSet, so its order is not fixed.
        return BusinessDataServiceHelper.load(billNumber, String.join(",", fields),
                new QFilter("id", "in", wfParam.getIds()).toArray());
    }
}
