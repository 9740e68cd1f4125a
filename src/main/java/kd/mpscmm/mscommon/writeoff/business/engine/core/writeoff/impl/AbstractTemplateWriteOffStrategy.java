/*
 * Base for write-off strategy plugins: it turns queues taking part in a write-off into record
 * mappers and registers them in a type-level context. Callers must inject the type config, type
 * context and execute context through the setters before use, because the helper methods
 * dereference them without null checks. writeOffRecord builds a record strategy once and reuses it
 * for every later call. handleRecords then runs plugin pre-processing, a batch check, and finally
 * adds each record to the context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordStrategyFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * <p style="text-indent:27px">核销执行层策略推进插件抽象模板类</p>
 * 子类可以实现自己的核销策略推进
 */
public abstract class AbstractTemplateWriteOffStrategy implements IWriteOffStrategyPlugin {

    private WriteOffTypeConfig typeConfig;

    private WriteOffTypeContext snapShootHolder;

    private WriteOffExecuteContext executeContext;

    /**
     * Record generator cached per instance; it stays null until the first writeOffRecord call
     * creates it.
     */
    private AbstractWriteOffRecordStrategy recordStrategy;

    protected final static Log logger = LogFactory.getLog(AbstractTemplateWriteOffStrategy.class);

    /**
     * The order is fixed: pre-generation plugin hook, then batch check, then registration. The
     * check therefore sees the list as the hook left it.
     */
    protected void handleRecords(SchemeContextConfig schemeContextConfig, List<WriteOffRecordMapper> records){
        PluginFactory pluginFactory = this.getExecuteContext().getPluginFactory();
        /**核销记录前处理*/
        WriteOffPluginProxy iWriteOffPluginProxy = pluginFactory.createWriteOffPluginProxy(this.getTypeConfig());
        iWriteOffPluginProxy.setSchemeContextConfig(schemeContextConfig);
        iWriteOffPluginProxy.beforeAllWfRecordsGenerate(records);

        /**核销记录校验*/
        CheckPluginProxy checkproxy = pluginFactory.createCheckPluignProxy(this.getTypeConfig());
        checkproxy.setSchemeContextConfig(schemeContextConfig);
        checkproxy.batchCheckRecords(records);

        //添加核销记录
        this.addRecordMapper(records);
    }

    /**
     * 比如生成分摊记录，在这里添加核销记录
     */
    protected void addRecordInfo(WriteOffRecordMapper recordMapper){
        // Registers a single mapper directly, skipping the plugin hook and check that
        // handleRecords applies.
        this.getSnapShootHolder().addRecordBill(recordMapper);
    }


    /**
     * Overload that unpacks the group's candidate queues and detail string.
     */
    protected final WriteOffRecordMapper writeOffRecord(WriteOffQueueGroup writeOffQueueGroup, SchemeContextConfig schemeContextConfig){
        return writeOffRecord(writeOffQueueGroup.getCandidateQueues(), writeOffQueueGroup.getDetail(), schemeContextConfig);
    }
    /**
     * <p style="text-indent:27px">生成核销记录</p>
     * @param writeOffQueues        参与核销的队列
     * @param wbDetail              核销明细
     * @param schemeContextConfig   核销方案上下文配置，仅在首次创建记录策略时使用
     * @return              核销记录的执行结果，失败和成功的核销记录列表
     */
    protected final WriteOffRecordMapper writeOffRecord(List<IWriteOffQueue> writeOffQueues, String wbDetail, SchemeContextConfig schemeContextConfig) {
        //进行核销
        WriteOffExecuteContext executeContext = this.getExecuteContext();

        // Lazy creation happens only on the first call. The scheme config and type config passed
        // then stay on the strategy, so later schemeContextConfig arguments are ignored.
        if(recordStrategy == null) {
            recordStrategy = WriteOffRecordStrategyFactory.getStrategy(getTypeConfig(), executeContext);
            recordStrategy.setTypeConfig(getTypeConfig());
            recordStrategy.setSchemeContextConfig(schemeContextConfig);
        }
        // The current type config is still passed to generate on every call, separately from the
        // one stored at creation.
        WriteOffRecordMapper recordMapper = recordStrategy.generate(this.getTypeConfig(), writeOffQueues, wbDetail);

        return recordMapper;
    }

    protected final void addRecordMapper(List<WriteOffRecordMapper> records){
        // Adds records in list order; an empty list adds nothing.
        for(WriteOffRecordMapper recordMapping : records){
            this.getSnapShootHolder().addRecordBill(recordMapping);
        }
    }
    /**
     * Returns null until setTypeConfig is called. Both plugin proxies and the record strategy are
     * built from this value.
     */
    public final WriteOffTypeConfig getTypeConfig(){
        return this.typeConfig;
    }

    public final void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public final WriteOffTypeContext getSnapShootHolder() {
        return this.snapShootHolder;
    }
    public final void setSnapShootHolder(WriteOffTypeContext snapShootHolder) {
        this.snapShootHolder = snapShootHolder;
    }


    /**
     * Must be set before handleRecords or writeOffRecord runs; both read the plugin factory or
     * pass this context on.
     */
    public final WriteOffExecuteContext getExecuteContext() {
        return this.executeContext;
    }
    public final void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }
}
