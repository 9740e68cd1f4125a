/*
 * Fans each write-off extension point out to the IWriteOffPlugin instances supplied by the base
 * proxy, calling them in list order with the same arguments. Hooks that return data have their
 * results combined: filters are collected, BOTP parameter maps are merged, and write-back SQL maps
 * are folded together. Several hooks first check for an empty plugin list and return early, so no
 * trace span is opened and no argument work is done when nothing is registered. Arguments are
 * passed by reference, so a change one plugin makes is seen by the next.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.RecordMapping;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class WriteOffPluginProxy extends AbstractWFPluginProxy<IWriteOffPlugin> {

    public WriteOffPluginProxy(WriteOffParamManager paramManager) {
        super(paramManager);
    }

    /**
     * 扩展核销主对象Filter
     *
     * @param entity
     * @param billObjs
     * @return
     */
    public List<QFilter> extendFlowBillObjFilter(String entity, DynamicObjectCollection billObjs) {
        List<QFilter> filters = new ArrayList<>(16);
        List<IWriteOffPlugin> plugins = getAllPlugins("extendFlowBillObjFilter");
        for (IWriteOffPlugin iWriteOffPlugin : plugins) {
            // Null filters are dropped, so the result is an empty list rather than null when no
            // plugin contributes.
            QFilter filter = iWriteOffPlugin.extendFlowBillObjFilter(entity, billObjs);
            if (filter != null) {
                filters.add(filter);
            }

        }
        return filters;
    }

    /**
     * 值匹配后调用
     *
     * @param queueGroups
     */
    public void beforeWriteOff(List<WriteOffQueueGroup> queueGroups) {
        // Each plugin receives the same queue group list, so in-place changes add up across
        // plugins.
        List<IWriteOffPlugin> plugins = getAllPlugins("afterMatch");
        for (IWriteOffPlugin plugin : plugins) {
            plugin.beforeWriteOff(queueGroups);
        }
    }

    /**
     * 汇总各插件的BOTP参数
     *
     * @param writeOffObjects
     * @return
     */
    @Deprecated
    public Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        Map<String, String> botpParamMap = new HashMap<>(8);
        List<IWriteOffPlugin> plugins = getAllPlugins("botpParams");
        for (IWriteOffPlugin plugin : plugins) {
            // Later plugins win on shared keys: {"k":"1"} followed by {"k":"2"} leaves "2".
            botpParamMap.putAll(plugin.botpParams(writeOffObjects));
        }
        return botpParamMap;
    }

    /**
     * 生成单据后调用处理方案
     *
     * @param list
     * @param generateBills
     */
    @Deprecated
    public void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills) {
        // Every plugin gets the queue list and the generated bills together, in list order.
        List<IWriteOffPlugin> plugins = getAllPlugins("generateBillDeal");
        for (IWriteOffPlugin plugin : plugins) {
            plugin.generateBillDeal(list, generateBills);
        }
    }

    /**
     * 中间表生成之前的业务处理，作为整体的批量处理入口
     *
     * @param records
     */
    public void beforeAllWfRecordsGenerate(List<WriteOffRecordMapper> records) {
        // Null or empty input skips the plugin lookup entirely.
        if (records != null && !records.isEmpty()) {
            List<IWriteOffPlugin> plugins = getAllPluginsWithLog("beforeAllWfRecordGenerate");
            if (plugins.isEmpty()) {
                return;
            }
            // Record bills are unwrapped in input order so that every plugin sees one flat list,
            // and the same list instance is passed to all of them.
            List<DynamicObject> recordObjs = new ArrayList<>(16);
            for (WriteOffRecordMapper record : records) {
                DynamicObject recordBill = record.getRecordBill();
                recordObjs.add(recordBill);
            }
            // The span wraps all plugin calls and is closed by try-with-resources even if a plugin
            // throws. That exception leaves the later plugins uncalled.
            try (TraceSpan ignored =
                         Tracer.create("WriteOffPlugin-IWriteOffPlugin-beforeAllWfRecordsGenerate", "beforeAllWfRecordsGenerate")) {
                for (IWriteOffPlugin plugin : plugins) {
                    plugin.beforeAllWfRecordGenerate(recordObjs);
                }
            }
        }
    }

    /**
     * 中间表生成之前的业务处理
     *
     * @param recordMapping
     */
    public void beforeWfRecordGenerate(WriteOffRecordMapper recordMapping) {
        // recordMapping must be non-null. Its write-off objects are gathered in mapping order and
        // passed along with the record bill.
        DynamicObject recordBill = recordMapping.getRecordBill();
        List<WriteOffObjectBase> objs = new ArrayList<>(16);

        for (RecordMapping recordMap : recordMapping.getRecordMappings()) {
            objs.add(recordMap.getWriteOffObject());
        }

        List<IWriteOffPlugin> plugins = getAllPlugins("beforeWfRecordGenerate");
        for (IWriteOffPlugin plugin : plugins) {
            plugin.beforeWfRecordGenerate(recordBill, objs);
        }
    }

    /**
     * 扩展点：构建回写/反回写sql
     *
     * @param records
     * @return
     */
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        List<IWriteOffPlugin> plugins = getAllPluginsWithLog("buildBackSql");
        if (plugins.isEmpty()) {
            // Collections.emptyMap is immutable, so callers must not add to the result when no
            // plugin is registered.
            return Collections.emptyMap();
        }
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        try (TraceSpan ignored = Tracer.create("WriteOffPlugin-IWriteOffPlugin-buildBackSql", "buildBackSql")) {
            for (IWriteOffPlugin plugin : plugins) {
                Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
                // A plugin with nothing to contribute can return null and is skipped. Non-null
                // maps are merged into the shared result by CommonUtils.buildSqlMap.
                if (sqlMap == null) {
                    continue;
                }
                CommonUtils.buildSqlMap(map, sqlMap);
            }
        }
        return map;
    }

    /**
     * Passes the same log list to every plugin. Unlike the traced hooks, it has no empty-list
     * shortcut and opens no span.
     */
    public void viewWfLog(List<DynamicObject> logs) {
        List<IWriteOffPlugin> plugins = getAllPlugins("viewWfLog");
        for (IWriteOffPlugin plugin : plugins) {
            plugin.viewWfLog(logs);
        }

    }

    /**
     * 扩展点：中间表策略后
     *
     * @param records
     */
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        List<IWriteOffPlugin> plugins = getAllPluginsWithLog("afterWfRecordStrategy");
        if (plugins.isEmpty()) {
            return;
        }
        // Plugins run in order under one span, and an exception from one stops the rest.
        try (TraceSpan ignored = Tracer.create("WriteOffPlugin-IWriteOffPlugin-afterWfRecordStrategy", "afterWfRecordStrategy")) {
            for (IWriteOffPlugin plugin : plugins) {
                plugin.afterWfRecordStrategy(records);
            }
        }
    }

    /**
     * 扩展点：生成结束回调
     *
     * @param generateBills
     */
    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        List<IWriteOffPlugin> plugins = getAllPluginsWithLog("afterWfAutoGenerate");
        if (plugins.isEmpty()) {
            return;
        }
        // Follows the same pattern as afterWfRecordStrategy: one span, plugins in order, one
        // shared list.
        try (TraceSpan ignored = Tracer.create("WriteOffPlugin-IWriteOffPlugin-afterWfAutoGenerate", "afterWfAutoGenerate")) {
            for (IWriteOffPlugin plugin : plugins) {
                plugin.afterWfAutoGenerate(generateBills);
            }
        }
    }

}
