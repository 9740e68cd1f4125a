/*
 * Dispatches each un-write-off stage to a fixed set of built-in plugins, filtered by the single
 * write-off type id this instance was created for. Each method builds its candidate list through
 * CommonUtils.getPlugins and opens a tracing span. It then forwards the call only to plugins whose
 * declared type ids match typeId, as judged by CommonUtils.isJump or isContain. The isCa flag
 * narrows the check and pre-delete plugin lists to a smaller set. Check methods fail fast, the
 * write-back and delete hooks return nothing, and buildBackSql merges every plugin's statement map
 * into one result.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalUnWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmUnWfExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RedBlueUnWriteoffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillUnWfWriteBackPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 反核销默认插件类
 */
public class DefaultUnWfPlugin implements IKdtxUnWfPlugin, IUnWriteOffPlugin, IUnWfEndWriteBackPlugin, IUnWriteOffCheckPlugin {

    private static final Log logger = LogFactory.getLog(DefaultUnWfPlugin.class);

    /**
     * Write-off type this dispatcher serves; every method compares it against each plugin's
     * getWriteOffTypeIds to decide whether that plugin takes part.
     */
    private Long typeId;
    /**
     * 是否是CA组件服务
     * ca服务特殊处理反核销
     **/
    private boolean isCa;


    /**
     * Leaves isCa at its default false, so the full non-CA plugin lists are used.
     */
    public DefaultUnWfPlugin(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * Unboxing isCa means a null argument throws NullPointerException here.
     */
    public DefaultUnWfPlugin(Long typeId, Boolean isCa) {
        this.typeId = typeId;
        this.isCa = isCa;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Reports exactly one id, so the dispatcher itself is matched only for its own typeId.
        return Collections.singleton(typeId);
    }


    /**
     * 反核销校验插件执行
     */
    @Override
    public boolean check(DynamicObject record) {
        List<IUnWriteOffCheckPlugin> plugins;
        // CA services use a shorter list that leaves out PurUnWriteOffInvokeCalCheckPlugin,
        // SaleUnWriteOffInvokeCalCheckPlugin, ArRevVerifyUnWriteOffPlugin,
        // FinArSaloutUnWriteOffPlugin and RedBlueUnWriteoffCheckPlugin.
        if (isCa) {
            plugins = CommonUtils.getPlugins(new IUnWriteOffCheckPlugin[]{new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()});
        } else {
            plugins = CommonUtils.getPlugins(new IUnWriteOffCheckPlugin[]{new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(), new PurUnWriteOffInvokeCalCheckPlugin(),
                    new SaleUnWriteOffInvokeCalCheckPlugin(),
                    new SalContractBackWriteOffPlugin(), new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin(),
                    new RedBlueUnWriteoffCheckPlugin()
            });
        }
        // The try-with-resources closes the trace span even when a plugin check throws.
        try(TraceSpan traceSpan = Tracer.create("UnWriteOffPlugin-IUnWriteOffCheckPlugin-check", "check")) {
            for (IUnWriteOffCheckPlugin plugin : plugins) {
                // Plugins that isJump flags for this typeId are skipped rather than consulted.
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                // The first plugin returning false aborts with a KDBizException carrying
                // EngineLang.unWriteOffFail(), so this method never returns false; true means
                // every consulted plugin passed.
                if (!plugin.check(record)) {
                    throw new KDBizException(EngineLang.unWriteOffFail());
                }
            }
            return true;
        }
    }


    /**
     * 反核销批量校验插件执行
     */
    @Override
    public void check(List<DynamicObject> wfRecordList) {
        List<IUnWriteOffCheckPlugin> plugins;
        // The lists mirror those in the single-record check, so a plugin added to one path should
        // be added to the other to keep both paths consistent.
        if (isCa) {
            plugins = CommonUtils.getPlugins(new IUnWriteOffCheckPlugin[]{new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()});
        } else {
            plugins = CommonUtils.getPlugins(new IUnWriteOffCheckPlugin[]{new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new PurUnWriteOffInvokeCalCheckPlugin(),
                    new SaleUnWriteOffInvokeCalCheckPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin(),
                    new RedBlueUnWriteoffCheckPlugin()
            });
        }
        try(TraceSpan traceSpan = Tracer.create("UnWriteOffPlugin-IUnWriteOffCheckPlugin-batchCheck", "batchCheck")) {
            for (IUnWriteOffCheckPlugin plugin : plugins) {
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                // The batch variant returns nothing and never rejects on its own; it only times
                // each plugin's batch check in milliseconds and logs the class name with the
                // elapsed time.
                final long start = System.currentTimeMillis();
                plugin.check(wfRecordList);
                final long end = System.currentTimeMillis();
                logger.info("反核销校验插件" + plugin.getClass().getName() + "执行时间:" + (end - start) + "ms");
            }
        }

    }

    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        // Write-back runs with the same two plugins whether or not isCa is set.
        List<IUnWfEndWriteBackPlugin> plugins = CommonUtils.getPlugins(new IUnWfEndWriteBackPlugin[]{new WriteBackVerifyStatusPlugin(),
                new CktsThreeBillUnWfWriteBackPlugin()});
        try(TraceSpan traceSpan = Tracer.create("UnWriteOffPlugin-IUnWfEndWriteBackPlugin-endWriteBack", "endWriteBack")) {
            for (IUnWfEndWriteBackPlugin plugin : plugins) {
                // Unlike the check methods, this hook selects plugins with isContain, calling only
                // those whose type ids include typeId; DBRouteKey and records are passed through
                // unchanged.
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.endWriteBack(DBRouteKey, records);
                }
            }
        }

    }


    /**
     * 自动删除订单 委托加工单
     */
    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        // Only the two agency plugins take part in automatic deletion of generated bills,
        // regardless of isCa.
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new AgencyUnWFPlugin(),
                new ReturnAgencyUnWFPlugin()});
        try(TraceSpan traceSpan = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-autoBillDelete", "autoBillDelete")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.autoBillDelete(billType, idList);
                }
            }
        }

    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        List<IUnWriteOffPlugin> plugins;
        // For CA services only the sales contract and sales order back-write-off plugins prepare
        // for record deletion; the non-CA list adds PurUnWriteOffInvokeCalPlugin,
        // SaleUnWriteOffInvokeCalPlugin and the three AR plugins.
        if (isCa) {
            logger.info("调用冲销插件beforeWfRecordDelete");
            plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new SalContractBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin()});
        } else {
            plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new PurUnWriteOffInvokeCalPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SaleUnWriteOffInvokeCalPlugin(),
                    new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()
            });
        }
        try(TraceSpan traceSpan = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-beforeWfRecordDelete", "beforeWfRecordDelete")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.beforeWfRecordDelete(records);
                }
            }
        }

    }

    @Override
    public void beforeBackWriteOff(DynamicObject record) {
        // No built-in plugin is passed here, so whatever runs comes solely from what
        // CommonUtils.getPlugins returns for an empty array.
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[0]);
        try(TraceSpan traceSpan = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-beforeBackWriteOff", "beforeBackWriteOff")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.beforeBackWriteOff(record);
                }
            }
        }

    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // This list ignores isCa; PurOmUnWfExtPlugin appears only here among the dispatcher's
        // lists.
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new AgencyUnWFPlugin(),
                new ReturnAgencyUnWFPlugin(),
                new SalOrderBackWriteOffPlugin(),
                new ArRevVerifyUnWriteOffPlugin(),
                new FinArSaloutUnWriteOffPlugin(),
                new ArOriginalUnWFRecordWriteOffPlugin(),
                new PurOmUnWfExtPlugin()
        });
        // Accumulates all plugins' results; it is returned empty when no plugin applies or every
        // applicable one returns null.
        final Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        try(TraceSpan traceSpan = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-buildBackSql", "buildBackSql")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                final Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
                // A null map from a plugin means it contributes nothing and is skipped instead of
                // being merged.
                if (sqlMap == null) {
                    continue;
                }
                //合并sql
                CommonUtils.buildSqlMap(map, sqlMap);
            }
        }
        return map;
    }
}
