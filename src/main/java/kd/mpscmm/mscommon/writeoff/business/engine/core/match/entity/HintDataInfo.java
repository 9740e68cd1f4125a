/*
 * Wraps one target bill row and lazily caches the field values a formula needs. getValueMap reads
 * each variable from the row only once, through cacheMapValue, and returns the shared cache map,
 * which may also hold variables from earlier calls.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

public class HintDataInfo {

    public static final Log log = LogFactory.getLog(HintDataInfo.class);

    // 单据名称，用于取值失败时的提示
    private final String billAlias;

    private final DynamicObject data;

    private Map<String, Object> cacheValue = new HashMap<>(16);

    public HintDataInfo(String billAlias, DynamicObject data) {
        this.billAlias = billAlias;
        this.data = data;
    }

    /**
     * isInit is taken before the loop: with an empty cache every variable is loaded, otherwise
     * only the ones not yet present.
     */
    public Map<String, Object> getValueMap(Collection<String> vars) {
        boolean isInit = cacheValue.isEmpty();
        for (String var : vars) {
            if (isInit || !cacheValue.containsKey(var)) {
                cacheMapValue(billAlias, var);
            }
        }
        return cacheValue;
    }

    private void cacheMapValue(String billAlias, String var) {
        Object value;
        // 单字段下钻属性时，缓存数据failed
        try {
            value = data.get(var);
        } catch (Exception e) {
            log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(EngineLang.getHintBillFieldFail(billAlias, var));
        }
        // A null is accepted only if the property exists on the row's type, so a misspelled field
        // fails with "not exist" instead of evaluating as null. A stored null keeps containsKey
        // true, so the field is not read again.
        if (value == null) {
            DynamicProperty property = ((DynamicObjectType) data.getDataEntityType()).getProperty(var);
            if (property == null) {
                throw new KDBizException(var + " not exist!");
            }
        }
        this.cacheValue.put(var, value);
    }

    public DynamicObject getData() {
        return data;
    }
}
