/*
 * Resolves unit and quantity column names from write-off type configuration, unit ids by unit
 * name, and conversion rates between a named invoice unit and a measure unit, caching each result
 * in the local memory cache. Every cache key embeds the current request's trace id, so a value is
 * reused only by lookups that share that trace id. getSourceNumCol(Long) reads the unit column
 * through the configured bill field mapping and turns it into a quantity column through
 * NUM_FIELD_MAP. The rate methods store a failed lookup as the text "null", so repeated failed
 * lookups are also served from the cache.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.LocalMemoryCacheHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数量单位缓存工具类
 *
 */
public class TaxcWriteOffUtil {
    /**
     * Entity name compared with each write-off bill entry's bill type when the unit column is
     * resolved by write-off type id.
     */
    public final static String TDM_EXPORT_DECLARATION = "tdm_export_declaration";
    public final static String RIM_INV_SPECIAL = "rim_inv_special";
    public final static String RIM_INV_ELECTRIC = "rim_inv_electric";

    public final static String SIM_VATINVOICE = "sim_vatinvoice";

    //单位页签字段：数量页签字段
    private static final Map<String, String> NUM_FIELD_MAP = new LinkedHashMap<String, String>() {{
        // Keys are unit columns of the source bill entry and values are the quantity columns
        // holding amounts in that unit; for example, a unit column of "entryentity.firstunit"
        // resolves to "firstunitqty".
        put("entryentity.tradeunit", "tradeqty");
        put("entryentity.firstunit", "firstunitqty");
        put("entryentity.secondunit", "secondunitqty");
    }};

    //核销模式编码映射
    public static final Map<String, String> WF_MODEL_MAP = new LinkedHashMap<String, String>() {{
        // Maps a numeric mode code to a mode code string; a code other than "1", "2" or "3" gives
        // null from get.
        put("1", "lchx");
        put("2", "sghx");
        put("3", "zdhx");
    }};


    /**
     * 获取源单据字段和源单据子单据头中的单位字段的映射
     * @param typeId 标识
     * @return 源单据字段和源单据子单据头中的单位字段的映射
     */
    public static String getSourceNumCol(Long typeId) {
        // The key combines the trace id with the write-off bill entry id, so different entries in
        // the same request get separate cache entries.
        String traceId = RequestContext.get().getTraceId();
        String key = "TempExpSourceNumCol:"+traceId+":"+typeId;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            // Looks up the mapped unit column; a column that is not one of NUM_FIELD_MAP's three
            // keys yields null as the quantity column.
            String sourceUnitCol = getSourceUnitCol(typeId);
            //对应的数量字段
            value = NUM_FIELD_MAP.get(sourceUnitCol);
            localCache.put(key, value);
        }
        return value;
    }

    /**
     * Uncached variant for callers that already know the unit column; it returns null for an
     * unmapped column.
     */
    public static String getSourceNumCol(String sourceUnitCol) {
        return NUM_FIELD_MAP.get(sourceUnitCol);
    }

    /**
     * 获取源单据字段和源单据子单据头中的单位字段的映射
     * @return 源单据字段和源单据子单据头中的单位字段的映射
     */
    private static String getSourceUnitCol(Long typeBillEntryId) {

        // typeBillEntryId is the id of a row in the type's writeoffbillentry, not the type id; the
        // query returns that row's field mapping id under the alias mappingid.
        DynamicObject typeObj = QueryServiceHelper.queryOne("msmod_writeofftype",
                "writeoffbillentry.wfmapping.id as mappingid",
                new QFilter("writeoffbillentry.id","=", typeBillEntryId).toArray());

        Object billfieldmappingId = typeObj.get("mappingid");

        //获取单据字段映射id 再获取映射页签字段
        DynamicObjectCollection query = QueryServiceHelper.query("sbs_billfieldmapping",
                "id,colsmap.targetobjcol as targetobjcol,colsmap.sourcebillcol as sourcebillcol",
                new QFilter("id","=", billfieldmappingId).toArray());
        // Each returned row is one column pair of the mapping; the first row whose target column
        // is "entry.unit" supplies the source bill's unit column, and if no row matches, get()
        // throws NoSuchElementException.
        Optional<DynamicObject> targetbillcol = query.stream().filter(entry -> "entry.unit".equals(entry.getString("targetobjcol"))).findFirst();
        return targetbillcol.get().getString("sourcebillcol");
    }

    /** 获取源单据字段和源单据子单据头中的单位字段的映射 */
    private static String getSourceUnitColByTypeIdFromDb(Long typeId) {
        // Unlike getSourceUnitCol, this loads the whole write-off type and takes the mapping of
        // the first bill entry whose bill type is TDM_EXPORT_DECLARATION; if there is no such
        // entry, get() throws NoSuchElementException.
        DynamicObject writeofftype = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype");
        DynamicObjectCollection writeoffbillentry = writeofftype.getDynamicObjectCollection("writeoffbillentry");
        Object billfieldmappingId = writeoffbillentry.stream().filter(entry -> TDM_EXPORT_DECLARATION.equals(entry.getString("writeoffbilltype.id"))).map(entry -> entry.get("wfmapping.id")).findFirst().get();
        //获取单据字段映射id 再获取映射页签字段
        DynamicObjectCollection query = QueryServiceHelper.query("sbs_billfieldmapping",
                "id,colsmap.targetobjcol as targetobjcol,colsmap.sourcebillcol as sourcebillcol",
                new QFilter("id","=", billfieldmappingId).toArray());
        Optional<DynamicObject> targetbillcol = query.stream().filter(entry -> "entry.unit".equals(entry.getString("targetobjcol"))).findFirst();
        return targetbillcol.get().getString("sourcebillcol");
    }

    public static String getSourceUnitColByTypeId(Long typeId) {
        String traceId = RequestContext.get().getTraceId();

        // Keyed by trace id and write-off type id; the database lookup runs only on a cache miss.
        String key = "TempSourceUnitCol:"+traceId+":"+typeId;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            value = getSourceUnitColByTypeIdFromDb(typeId);
            localCache.put(key, value);
        }
        return value;
    }

    /**
     * Returns a Long parsed from the cached id string, so cache hits and fresh lookups give the
     * same type.
     */
    public static Object getUnitId(String invoiceUnit) {
        String traceId = RequestContext.get().getTraceId();
        String key = "TempUnitId:"+traceId+":"+invoiceUnit;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            DynamicObject unitBaseData = getUnitBaseDataByName(invoiceUnit);
            //不存在
            if (unitBaseData == null) {
                // If no enabled unit has exactly this name, the whole operation fails with a
                // localized business error naming the unit, and nothing is cached.
                throw new KDBizException(String.format(ResManager.loadKDString("系统中没有该单位“%s”可用数据。", "CktsThreeBillWriteOffPlugin_0", "mpscmm-mscommon-writeoff", new Object[0]), invoiceUnit));
            }
            value = unitBaseData.getString("id");
            localCache.put(key, value);
        }
        return Long.parseLong(value);
    }
    /**
     * 根据单位名称从数据库查询单位基础资料；
     */
    private static DynamicObject getUnitBaseDataByName(String invoiceUnit) {

        // Only units with enable "1" and status "C" qualify; when several share the name, sorting
        // by modifytime descending makes the most recently modified one win, and an empty result
        // returns null.
        QFilter qFilter = new QFilter("name", "=", invoiceUnit).and("enable", "=", "1").and("status", "=", "C");
        DynamicObjectCollection query = QueryServiceHelper.query("bd_measureunits", "id,name,number,precision",
                qFilter.toArray(), "modifytime desc");
        DynamicObject result = query.size() > 0 ? query.get(0) : null;

        return result;
    }

    /**
     * 缓存中获取单位之间的转换率,缓存中不存在则首先从基础资料查询到且返回；
     * @param invoiceUnit 单位名称
     */
    public static BigDecimal getUnitRateFromCache(String invoiceUnit, DynamicObject unit) {
        // A blank name returns null before the cache is touched, so no cache entry is created for
        // it.
        if (StringUtils.isBlank(invoiceUnit)) {
            return null;
        }
        Object id = unit.get("id");
        String traceId = RequestContext.get().getTraceId();

        // The key pairs the invoice unit name with the target unit id, so the same name against
        // different units is cached separately.
        String key = "TempUnitRate:"+traceId+":"+invoiceUnit+"_"+id;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            BigDecimal result = null;

            String name = unit.getString("name");
            // Identical names are treated as the same unit, so the rate is 1 and no query runs.
            if (Objects.equals(name, invoiceUnit)) {
                //单位名称相等 则换算率1
                result = BigDecimal.ONE;
            } else {
                //查询单位换算
                QFilter qFilter = new QFilter("srcmuid.name", "=", invoiceUnit).and("desmuid", "=", id);
                // First tries a conversion from the invoice unit (matched by name) to the target
                // unit (matched by id); the rate is numerator / denominator at scale 10 with
                // rounding mode 4 (half up), so numerator 12 and denominator 1 give 12.0000000000.
                DynamicObject measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                        "denominator,numerator, srcmuid.name,desmuid",
                        qFilter.toArray());
                if (measureunitconv != null) {
                    BigDecimal rate = measureunitconv.getBigDecimal("numerator").divide(measureunitconv.getBigDecimal("denominator"),10,4);
                    result = rate;
                } else {
                    //换一种方式查询
                    qFilter = new QFilter("desmuid.name", "=", invoiceUnit).and("srcmuid", "=", id);
                    // Otherwise looks for the conversion stored the other way, from the target
                    // unit to the invoice unit, and inverts it as denominator / numerator;
                    // numerator 12 and denominator 1 give 1/12 = 0.0833333333.
                    measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                            "denominator,numerator, srcmuid.name,desmuid",
                            qFilter.toArray());
                    if (measureunitconv != null) {
                        BigDecimal rate = measureunitconv.getBigDecimal("denominator").divide(measureunitconv.getBigDecimal("numerator"),10,4);
                        result = rate;
                    }
                }
            }
            if (result != null) {
                value = result.toPlainString();
            } else {
                // A miss is cached as the text "null" because a null from the cache already means
                // "not looked up yet"; later calls in the same trace then return null without
                // querying again.
                value = "null";
            }
            localCache.put(key, value);
        }
        if ("null".equals(value)) {
            return null;
        }
        // Converting with toPlainString and back with new BigDecimal keeps both the value and its
        // scale, so cached and fresh results compare equal.
        return new BigDecimal(value);
    }

    /**
     * 缓存中获取单位之间的转换率,缓存中不存在则首先从基础资料查询到且返回；
     * @param invoiceUnit 单位名称
     */
    public static BigDecimal getUnitRateFromCache(String invoiceUnit, String unitName, Long unitId) {
        // Same logic as the DynamicObject overload, but it takes the unit name and id directly;
        // both overloads build the same key format, so one can reuse a rate the other cached when
        // the ids print alike.
        if (StringUtils.isBlank(invoiceUnit)) {
            return null;
        }
        String traceId = RequestContext.get().getTraceId();

        String key = "TempUnitRate:"+traceId+":"+invoiceUnit+"_"+unitId;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            BigDecimal result = null;

            String name = unitName;
            if (Objects.equals(name, invoiceUnit)) {
                //单位名称相等 则换算率1
                result = BigDecimal.ONE;
            } else {
                //查询单位换算
                QFilter qFilter = new QFilter("srcmuid.name", "=", invoiceUnit).and("desmuid", "=", unitId);
                // Forward conversion is tried first: numerator / denominator at scale 10, rounding
                // half up.
                DynamicObject measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                        "denominator,numerator, srcmuid.name,desmuid",
                        qFilter.toArray());
                if (measureunitconv != null) {
                    BigDecimal rate = measureunitconv.getBigDecimal("numerator").divide(measureunitconv.getBigDecimal("denominator"),10,4);
                    result = rate;
                } else {
                    //换一种方式查询
                    qFilter = new QFilter("desmuid.name", "=", invoiceUnit).and("srcmuid", "=", unitId);
                    // The reverse conversion is the fallback and is inverted as denominator /
                    // numerator.
                    measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                            "denominator,numerator, srcmuid.name,desmuid",
                            qFilter.toArray());
                    if (measureunitconv != null) {
                        BigDecimal rate = measureunitconv.getBigDecimal("denominator").divide(measureunitconv.getBigDecimal("numerator"),10,4);
                        result = rate;
                    }
                }
            }
            if (result != null) {
                value = result.toPlainString();
            } else {
                value = "null";
            }
            localCache.put(key, value);
        }
        if ("null".equals(value)) {
            return null;
        }
        return new BigDecimal(value);
    }
}
