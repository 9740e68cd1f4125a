/*
 * Loads the configuration for a scheme-match write-off run, and runs only when the request is a
 * SchemeMatchReqParam. It reads the requested scheme records from cache and registers a
 * SchemeConfig for each enabled, conditional scheme that has a match rule, while collecting the
 * ids of those schemes' write-off types. If no scheme qualifies it throws a business exception.
 * Otherwise it loads those types and registers a WriteOffTypeConfig only for types that take part
 * in matching for the requesting bill entity. Both kinds of config go into the shared config
 * manager, which SchemeMatchGroupAction later reads.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.schematch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.SchemeMatchReqParam;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

/**
 * 方案匹配配置信息读取
 *
 */
public class SchemeMatchConfigLoadAction extends AbstractWriteOffAction {

    
    @Override
    protected boolean isSkipAction() {
        // The cast at the start of doAction relies on this check, because any other request type
        // makes the action skip.
        IWriteOffReqParam reqParam = this.getExecuteContext().getReqParam();
        return !(reqParam instanceof SchemeMatchReqParam);
    }
    @Override
    protected void doAction() {
        SchemeMatchReqParam reqParam = (SchemeMatchReqParam) this.getExecuteContext().getReqParam();

        String reqbillEntity = reqParam.getReqbillEntity();
        // The result is keyed by primary key, and only its values are walked below.
        Map<Object, DynamicObject> wfSchemeObjs = BusinessDataServiceHelper.loadFromCache("msmod_scheme",
                new QFilter("id", "in", reqParam.getSchemes()).toArray());

        // The keys of this map, the type ids of the qualifying schemes, decide which write-off
        // types get loaded afterwards.
        Map<Long, List<SchemeConfig>> wftToSchemes = new HashMap<>(16);
        for (DynamicObject schemeObj : wfSchemeObjs.values()) {
            DynamicObject matchRule = schemeObj.getDynamicObject("matchrule");
            if (schemeObj.getBoolean("isunconditionmatch") || matchRule == null || !schemeObj.getBoolean("enable")) {
                // 忽略无条件匹配、无匹配规则或未启用的方案
                continue;
            }
            // The type's id is read without a null check, so every scheme that reaches this point
            // must have writeofftype set.
            DynamicObject wfType = schemeObj.getDynamicObject("writeofftype");
            // 构建方案配置
            SchemeConfig schemeConfig = SchemeConfig.build(schemeObj);
            MapUtils.mapGetListValue(wftToSchemes, wfType.getLong("id")).add(schemeConfig);
            // The scheme config is registered even if its type is dropped later at the "B" or
            // bill-entity checks.
            this.getConfigManager().addSchemeContextConfig(schemeConfig);
        }

        // This happens, for example, when every requested scheme is disabled, unconditional or has
        // no match rule.
        if (wftToSchemes.isEmpty()) {
            throw new KDBizException(new ErrorCode("MSWF-MBS-000001", FormLang.notFitScheme()));
        }

        Map<Object, DynamicObject> wfTypeObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype",
                new QFilter("id", "in", wftToSchemes.keySet()).toArray());
        for (DynamicObject wfType : wfTypeObjs.values()) {
            if ("B".equals(wfType.getString("writeofftype"))){
                // 核销类型为B的核销类别，不执行方案匹配
                continue;
            }
            Boolean isContain= Boolean.FALSE;
            DynamicObjectCollection writeOffEntries = wfType.getDynamicObjectCollection("writeoffbillentry");
            for (DynamicObject writeOffEntry : writeOffEntries) {
                if (!writeOffEntry.getBoolean("isinvolved")||writeOffEntry.getBoolean("isautogenerate")) {
                    // 流程单据不参与核销或者自动生成的核销，不需要匹配方案
                    continue;
                }
                DynamicObject wfBillEntry = writeOffEntry.getDynamicObject("wfbillalias");
                // The bill number in the entry is compared with the entity from the request, and
                // the scan stops at the first hit.
                if (StringUtils.equals(wfBillEntry.getString("wfbill.number"),reqbillEntity)){
                    isContain = Boolean.TRUE;
                    break;
                }
            }
            if (!isContain){
                // 核销模型中不包括当前单据
                continue;
            }
            WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(wfType);
            this.getConfigManager().addWriteOffTypeConfig(typeConfig);
        }
    }
}
