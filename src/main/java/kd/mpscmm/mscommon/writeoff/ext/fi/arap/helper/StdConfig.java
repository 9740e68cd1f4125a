package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收应付标准配置（ap_stdconfig，键值对）
 */
public class StdConfig {

    /**
     * 读取配置值
     * @param key 配置键
     * @return 配置值，未配置时为null
     */
    public static String get(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("ap_stdconfig", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }
}
