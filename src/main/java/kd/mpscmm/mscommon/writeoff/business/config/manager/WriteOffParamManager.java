/*
 * Loads write-off settings once per instance from two sources and serves them through typed
 * getters. The first source is rows of the inventory parameter table in the scm database,
 * converted into Integer, Boolean or per-org values keyed by parameter name. The second is rows of
 * the write-off parameter entity, split into write-off types that merge auto bills and per-type
 * sets of "class@method" entries. Getters read the typed map, loading it first if it is still
 * null, and fall back to a default when a key has no value. autoBillFullLoad is static and queries
 * on its own, outside this cached state.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

import org.apache.commons.lang3.BooleanUtils;

public class WriteOffParamManager {
    private static final Log logger = LogFactory.getLog(WriteOffParamManager.class);

    public static WriteOffParamManager create() {
        WriteOffParamManager manager = new WriteOffParamManager();
        // Loading here, before the instance is returned, means the two collections below are
        // filled by the time any caller sees the manager.
        manager.loadFromDB();
        return manager;
    }

    /**
     * Null marks "not loaded yet"; loadFromDB and initParam both test it, so once it is assigned
     * the queries do not run again.
     */
    private Map<String, Object> invParams = null;
    private Set<Long> mergeAutoBillTypes = new HashSet<>(16);

    private Map<Long, Set<String>> breakPluginMethods = new HashMap<>(16);

    private WriteOffParamManager() {
    }

    private void loadFromDB() {
        if (invParams != null) {
            return;
        }

        invParams = new HashMap<>(16);

        DBRoute route = new DBRoute("scm");
        SqlBuilder imSqlBuilder = new SqlBuilder();
        imSqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey in ('iswriteoffplan','wf_maxhandbillsize','wf_islogkdtxparam','wf_maxquerysize','wf_iswriteoffshare','wf_strictvalidate','wf_isnetctr','wf_newagency','wf_preindatachange')");
        try (DataSet paramSet = DB.queryDataSet("WriteOffParamManager", route, imSqlBuilder)) {
            Map<Long, String> orgAndValueMap = new HashMap<>(16);
            for (Row param : paramSet) {
                String key = param.getString("fkey");
                String paramValue = param.getString("fvalue");
                // Each org's plan value is gathered first and stored after the loop as one
                // Map<Long, String> under "iswriteoffplan", not as a single value.
                if ("iswriteoffplan".equals(key)) {
                    orgAndValueMap.put(param.getLong("forgid"), paramValue);
                    continue;
                }
                if ("wf_maxhandbillsize".equals(key) || "wf_maxquerysize".equals(key)) {
                    // Empty values are not stored, so the getter's default of 5000 or 10000
                    // applies instead.
                    if (StringUtils.isNotEmpty(paramValue)) {
                        invParams.put(key, Integer.valueOf(paramValue));
                    }
                } else if ("wf_islogkdtxparam".equals(key)) {
                    parseBooleanValue(key, paramValue);
                } else {
                    if ("wf_iswriteoffshare".equals(key)) {
                        parseBooleanValue(key, paramValue);
                        continue;
                    }
                    if ("wf_strictvalidate".equals(key)) {
                        // Unlike parseBooleanValue, any value except "0" gives true here,
                        // including null or "2".
                        invParams.put(key, !"0".equals(paramValue));
                    } else if ("wf_newagency".equals(key)) {
                        parseBooleanValue(key, paramValue);
                    } else if ("wf_isnetctr".equals(key)) {
                        parseBooleanValue(key, paramValue);
                    } else if ("wf_preindatachange".equals(key)) {
                        parseBooleanValue(key, paramValue);
                    } else {
                        invParams.put(key, paramValue);
                    }
                }
            }
            // Put after the loop so the map holds every org row read.
            invParams.put("iswriteoffplan", orgAndValueMap);
        }


        try (DataSet paramSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "msmod_wf_dbparam",
                "id, writeofftype, key, value", CommonHelper.getAllFilter().toArray(), "")
        ) {
            for (Row param : paramSet) {
                Long wfType = param.getLong("writeofftype");
                String key = param.getString("key");
                String value = param.getString("value");
                // Only the exact text "1" marks a write-off type as merging auto bills.
                if ("mergeAutoBill".equals(key) && "1".equals(value)) {
                    mergeAutoBillTypes.add(wfType);
                } else if ("breakplugin".equals(key) && StringUtils.isNotEmpty(value)) {
                    // Each entry is kept under its write-off type; isBreakPlugin later matches it
                    // against className + "@" + methodName.
                    Set<String> classMethods = MapUtils.mapGetSetValue(breakPluginMethods, wfType);
                    classMethods.add(value);
                }
            }
        }
    }

    /**
     * Only "1" maps to TRUE; null, "0", "true" or any other text maps to FALSE.
     */
    private void parseBooleanValue(String key, String paramValue) {
        if ("1".equals(paramValue)) {
            invParams.put(key, Boolean.TRUE);
        } else {
            invParams.put(key, Boolean.FALSE);
        }
    }

    /**
     * The default is used only when the key has no stored value.
     */
    private boolean getBooleanValue(String key, boolean defaultValue) {
        Boolean paramValue = getParamValue(key, Boolean.class);
        if (paramValue == null) {
            paramValue = defaultValue;
        }

        return paramValue;
    }

    /**
     * clazz only fixes T; the cast is unchecked, so a stored value of another type fails at the
     * caller's assignment, not here.
     */
    private <T> T getParamValue(String key, Class<T> clazz) {
        initParam();
        return (T) invParams.get(key);
    }

    /**
     * Falls back to 5000 when the parameter is absent or was empty.
     */
    public Integer getMaxHandleBillSize() {
        Integer paramValue = getParamValue("wf_maxhandbillsize", Integer.class);
        if (paramValue == null) {
            paramValue = 5000;
        }
        return paramValue;
    }

    /**
     * Defaults to false when no row supplied the key.
     */
    public boolean isLogKdtxParam() {
        Boolean paramValue = getParamValue("wf_islogkdtxparam", Boolean.class);
        if (paramValue != null) {
            return paramValue;
        } else {
            return false;
        }
    }

    /**
     * Falls back to 10000 when the parameter is absent or was empty.
     */
    public Integer getMaxQuerySize() {
        Integer paramValue = getParamValue("wf_maxquerysize", Integer.class);
        if (paramValue == null) {
            paramValue = 10000;
        }
        return paramValue;
    }

    /**
     * Defaults to true only when no row exists; a row with any value other than "1" gives false.
     */
    public boolean isWriteOffShare() {
        Boolean paramValue = getParamValue("wf_iswriteoffshare", Boolean.class);
        if (paramValue == null) {
            paramValue = true;
        }
        return paramValue;
    }

    /**
     * A row for this key always holds a Boolean, so the default true matters only when the row is
     * absent.
     */
    public boolean isStrictValidate() {
        return getBooleanValue("wf_strictvalidate", true);
    }

    public boolean isNewAgency() {
        return getBooleanValue("wf_newagency", true);
    }

    public boolean isNetCtr() {
            return getBooleanValue("wf_isnetctr", true);
    }

    /**
     * Returns the field itself, so callers share and can change the loaded set.
     */
    public Set<Long> getMergeAutoBillTypes() {
        return mergeAutoBillTypes;
    }

    /**
     * For example, with type 7 holding "A@b", the call (7, "A", "b") returns true, while an
     * unknown type returns false.
     */
    public boolean isBreakPlugin(Long wftypeId, String className, String methodName) {
        Set<String> classNameMethod = breakPluginMethods.get(wftypeId);
        if (classNameMethod != null) {
            return classNameMethod.contains(className + "@" + methodName);
        } else {
            return false;
        }
    }

    private void initParam() {
        if (invParams == null) {
            loadFromDB();
        }
    }

    public Map<Long, Set<String>> getBreakPluginMethods() {
        return breakPluginMethods;
    }

    /**
     * Queries on every call with no caching; if several rows match, the last one read wins, and an
     * absent or empty value gives false.
     */
    public static boolean autoBillFullLoad() {
        DBRoute route = new DBRoute("scm");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fkey,fvalue from t_im_invdbparam where fkey in ('wf_autobillfullload')");
        String value = null;
        try (DataSet paramSet = DB.queryDataSet("WriteOffParamManager", route, sqlBuilder)) {
            for (Row param : paramSet) {
                value = param.getString("fvalue");
            }
        }
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        // BooleanUtils.toBoolean accepts text forms such as "true" or "yes", ignoring case.
        return BooleanUtils.toBoolean(value);
    }

    /**
     * Defaults to false, unlike the other flags, when no row supplied the key.
     */
    public boolean allowUpdatePresetData(){
        return getBooleanValue("wf_preindatachange",false);
    }
}
