/*
 * Reads the settings that govern pre-invoice (original bill) write-off. These are per-organization
 * app parameters of the ar or ap application, plus a global switch stored as a key-value row in
 * ap_stdconfig.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应收预开票（原单）核销相关参数
 */
public class PreInvoiceVerifyHelper {

    /**
     * 应收预开票（原单）核销启用配置的键（ap_stdconfig）
     */
    private static final String ENABLE_PRE_ORIGINAL_WF = "enablePreOriginalWf";

    /**
     * 按组织批量获取应收或应付的应用参数
     * @param isAr true-应收(ar)，false-应付(ap)
     * @param orgIds 组织
     * @param paramKey 参数标识，如 ar_005
     * @return key：组织id，value：参数值
     */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String paramKey) {
        Map<Long, Object> paramMap = new HashMap<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return paramMap;
        }
        // Any isAr other than TRUE, null included, selects the ap application.
        String appId = AppMetadataCache.getAppInfo(Boolean.TRUE.equals(isAr) ? "ar" : "ap").getId();
        for (Long orgId : orgIds) {
            // An org id repeated in the list is looked up only once.
            if (paramMap.containsKey(orgId)) {
                continue;
            }
            AppParam appParam = new AppParam(appId, orgId);
            appParam.setViewType("10");
            // The map gets an entry for each distinct org holding whatever the cache lookup
            // returns, including a missing value.
            paramMap.put(orgId, SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey));
        }
        return paramMap;
    }

    /**
     * 是否启用应收预开票（原单）核销（应收应付标准配置 ap_stdconfig），未配置时取默认值
     * @param defaultValue 默认值
     * @return true-启用
     */
    public static boolean enablePreOriginalWfConfig(boolean defaultValue) {
        DynamicObject config = QueryServiceHelper.queryOne("ap_stdconfig", "value",
                new QFilter[]{new QFilter("key", "=", ENABLE_PRE_ORIGINAL_WF)});
        String value = config == null ? null : config.getString("value");
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        // The trimmed text is compared case-insensitively with "true", so "TRUE" enables the
        // switch. Any other non-blank text, such as "yes", disables it instead of falling back to
        // the default.
        return Boolean.parseBoolean(value.trim());
    }
}
