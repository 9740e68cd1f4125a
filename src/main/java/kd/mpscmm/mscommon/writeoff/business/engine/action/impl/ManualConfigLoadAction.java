/*
 * Loads the configuration for a manual write-off request into the config manager. It loads one
 * enabled type "A" write-off type by id, the field mappings that type references, and the enabled
 * scheme named under "sub_wf_scheme" in the request's scheme map. Unlike the flow loader, a
 * missing type or scheme throws a KDBizException. A no-condition scheme is also rejected when the
 * request is an automatic-manual one.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * description: 人工核销配置加载
 */
public class ManualConfigLoadAction extends AbstractLoadConfigParamAction<AbstractManualReqParam> {

    @Override
    protected void loadConfig() {

        AbstractManualReqParam reqParam = getReqParam();
        // 获取参与执行的核销类型
        Long wfTypeId = reqParam.getWfTypeId();
        // The type must match the id, be enabled, and be of category "A"; otherwise
        // loadSingleFromCache yields null and the final else branch throws.
        QFilter writeOffTypefilter = new QFilter("id", "=", wfTypeId).and("enable", "=", Boolean.TRUE).and("writeofftype", "=", "A");
        DynamicObject writeOffObj =
            BusinessDataServiceHelper.loadSingleFromCache("msmod_writeofftype", writeOffTypefilter.toArray());

        Set<Long> recordMappingIds = new HashSet<>(16);
        // The type config and its mappings are registered before the scheme is checked, so a later
        // throw leaves them already added to the manager.
        if (writeOffObj != null) {
            WriteOffTypeConfig wftypeConfig = WriteOffTypeConfig.build(writeOffObj);
            getConfigManager().addWriteOffTypeConfig(wftypeConfig);
            recordMappingIds.addAll(wftypeConfig.getRecordMappingIdByWfType()); // 核销类型中单据设置
            // 查询单据字段映射关系实体信息
            QFilter mappingFilter = new QFilter("id", "in", recordMappingIds);
            Map<Object, DynamicObject> allRecordMappingObjs =
                BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", mappingFilter.toArray());

            // 填充单据字段映射关系实体配置到管理器中
            for (DynamicObject mapping : allRecordMappingObjs.values()) {
                RecordMappingConfig rmConfig = RecordMappingConfig.build(mapping);
                getConfigManager().addRecordMappingConfig(rmConfig);
            }

            // 加载核销方案
            Long schemeId = (Long)reqParam.getSchemaMap().get("sub_wf_scheme");
            QFilter schemeFilter = new QFilter("id", "=", schemeId).and("enable", "=", Boolean.TRUE);
            DynamicObject schemeEntity =
                BusinessDataServiceHelper.loadSingleFromCache("msmod_scheme", schemeFilter.toArray());
            if (schemeEntity != null) {
                // 填充核销方案配置到管理器中
                SchemeConfig schemeConfig = SchemeConfig.build(schemeEntity);

                // 自动人工核销时方案不允许无条件
                if (schemeConfig.isNoCondition() && getReqParam() instanceof ManualAutoWfReqParam) {
                    throw new KDBizException(EngineLang.autoWriteOffNoCondition(schemeConfig));
                }

                getConfigManager().addSchemeContextConfig(schemeConfig);
            } else {
                // Either a missing id or a disabled scheme ends here with the same message.
                throw new KDBizException(EngineLang.writeOffSchemeNoEnable());
            }
        } else {
            throw new KDBizException(EngineLang.writeOffTypeNoEnable());
        }
    }
}
