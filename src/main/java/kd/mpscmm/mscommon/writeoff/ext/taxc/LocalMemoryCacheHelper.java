package kd.mpscmm.mscommon.writeoff.ext.taxc;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.LocalMemoryCacheConfig;

/**
 * 出口退税核销的本地内存缓存（单位、数量字段映射、单位换算率等），缓存键中带请求的traceId，条目短时过期
 */
public class LocalMemoryCacheHelper {

    private static final String REGION = "mpscmm-mscommon-writeoff";

    private static final String TYPE = "taxc-writeoff";

    /**
     * 缓存条目数上限
     */
    private static final int CACHE_SIZE = 10000;

    /**
     * 缓存条目过期时间（秒）
     */
    private static final int TIMEOUT = 300;

    public static LocalMemoryCache getLocalCache() {
        LocalMemoryCacheConfig config = new LocalMemoryCacheConfig();
        config.setCacheSize(CACHE_SIZE);
        config.setTimeout(TIMEOUT);
        return CacheFactory.getCommonCacheFactory().getOrCreateLocalMemoryCache(REGION, TYPE, config);
    }
}
