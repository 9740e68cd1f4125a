/*
 * Holds the state of one write-off run: the request parameter, lazily created managers and plugin
 * factory, match and manual groups, per-type contexts and logs, and free-form custom parameters.
 * The static factories wrap their arguments in a flow, auto or manual request parameter and give
 * the context a fresh sequence from WriteSeqHelper. The public constructor leaves seq null until
 * setSeq is called. getTypeContext creates one context per type id and links it to that type's
 * log. The log records a mode chosen by the kind of request.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

public class WriteOffExecuteContext {

    // 前置核销请求参数
    private final IWriteOffReqParam reqParam;
    // 核销配置数据管理
    private WriteOffConfigManager configManager;
    // 单据字段信息管理
    private BillFieldInfoManager billFieldInfoManager = null;
    // 核销参数管理
    private WriteOffParamManager wfParamManager = null;
    // 核销插件工厂
    private PluginFactory pluginFactory = null;
    // 数据服务
    private BillDataSource billDataSource = null;
    // 核销执行情况
    private WriteOffExeucteInfo executeInfo = new WriteOffExeucteInfo();
    // 流程号
    private String seq;
    // <自定义核销组,核销序号>
    private Map<String, Integer> seqMap = new HashMap<>(16);
    // 自动匹配组 - 执行核销分组
    private List<WriteOffMatchGroup> matchGroupMap = new ArrayList<>(16);
    // 手工核销
    private List<WriteOffManualGroup> writeOffManualGroups = new ArrayList<>(16);
    // 类型上下文
    private Map<Long, WriteOffTypeContext> typeContexts = new HashMap<>(16);
    // 核销日志
    private Map<Long, WriteOffNLogInfo> logs = new HashMap<>(16);

    // 扩展参数
    private Map<String, Object> custParams = new HashMap<>(16);

    public static WriteOffExecuteContext createFlow(String reqbillEntity, List<Object> billIds, String operationKey) {
        FlowWriteOffReqParam param = new FlowWriteOffReqParam(reqbillEntity, billIds, operationKey);
        WriteOffExecuteContext context = new WriteOffExecuteContext(param);
        context.setSeq(WriteSeqHelper.getSeq());
        return context;
    }

    public static WriteOffExecuteContext createAuto(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params, Map<String, Map<String, String>> conditionsMap) {
        ManualAutoWfReqParam param = new ManualAutoWfReqParam(wfTypeId, schemaMap, wfDate, params, conditionsMap);
        WriteOffExecuteContext context = new WriteOffExecuteContext(param);
        context.setSeq(WriteSeqHelper.getSeq());
        return context;
    }

    public static WriteOffExecuteContext createManual(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) {
        ManualWriteOffReqParam param = new ManualWriteOffReqParam(wfTypeId, schemaMap, wfDate, curMainFieldValueMaps, params);
        WriteOffExecuteContext context = new WriteOffExecuteContext(param);
        context.setSeq(WriteSeqHelper.getSeq());
        return context;
    }

    public void addParam(String key, Object value) {
        custParams.put(key, value);
    }

    public Object getParam(String key) {
        return custParams.get(key);
    }

    /**
     * Sets no sequence; logs created before setSeq carry a null sequence.
     */
    public WriteOffExecuteContext(IWriteOffReqParam reqParam) {
        this.reqParam = reqParam;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    /**
     * Only a FlowWriteOffReqParam counts as flow; auto and manual requests both return false.
     */
    public boolean isFlowWriteOff() {
        if (reqParam instanceof FlowWriteOffReqParam) {
            return true;
        }
        return false;
    }

    public boolean isSingle() {
        // The instanceof check runs first, so the cast is reached only for manual-type requests; a
        // flow request always gives false.
        return reqParam instanceof AbstractManualReqParam && ((AbstractManualReqParam) reqParam).getSchemeContextConfig().isSingle();
    }

    public List<WriteOffManualGroup> getWriteOffManualGroups() {
        return writeOffManualGroups;
    }

    public void addWriteOffManualGroups(Collection<WriteOffManualGroup> groups) {
        this.writeOffManualGroups.addAll(groups);
    }

    public List<WriteOffMatchGroup> getMatchGroupMap() {
        return matchGroupMap;
    }

    public void addWriteOffGroups(Collection<WriteOffMatchGroup> groups) {
        matchGroupMap.addAll(groups);
    }

    // 前置请求参数
    public IWriteOffReqParam getReqParam() {
        return reqParam;
    }

    /**
     * Created on first use and bound to this context; setConfigManager replaces it.
     */
    public WriteOffConfigManager getConfigManager() {
        if (configManager == null) {
            configManager = new WriteOffConfigManager(this);
        }
        return configManager;
    }

    public void setConfigManager(WriteOffConfigManager configManager) {
        this.configManager = configManager;
    }

    public WriteOffExeucteInfo getExecuteInfo() {
        return executeInfo;
    }

    /**
     * Creates a log at most once per type id and caches it. The first call stamps the current
     * sequence and the mode: "F" plus source entity and operation key for flow, "M" for manual,
     * "A" for auto, and no mode for other request kinds.
     */
    public WriteOffNLogInfo getWriteOffLogByTypeId(Long typeId) {
        WriteOffNLogInfo logInfo = logs.get(typeId);
        if (logInfo == null) {
            WriteOffTypeConfig typeConfig = getConfigManager().getWfTypeConfigById(typeId);
            logInfo = WriteOffNLogInfo.createLog(getSeq(), typeConfig);
            if (this.reqParam instanceof FlowWriteOffReqParam) {
                logInfo.getWfLogObj().set("srcbillentity", ((FlowWriteOffReqParam) reqParam).getReqbillEntity());
                logInfo.getWfLogObj().set("wfmode", "F");
                logInfo.getWfLogObj().set("operate", ((FlowWriteOffReqParam) reqParam).getOperationKey());
            } else if (this.reqParam instanceof ManualWriteOffReqParam) {
                logInfo.getWfLogObj().set("wfmode", "M");
            } else if (this.reqParam instanceof ManualAutoWfReqParam) {
                logInfo.getWfLogObj().set("wfmode", "A");
            }
            logs.put(typeId, logInfo);
        }
        return logInfo;
    }

    /**
     * Keeps only logs whose type context reports isWriteOff. The context is found by the primary
     * key of the log's "wftype".
     */
    public List<WriteOffNLogInfo> getLogs() {
        List<WriteOffNLogInfo> doLogs = new ArrayList<>(8);
        Collection<WriteOffNLogInfo> values = this.logs.values();
        for (WriteOffNLogInfo value : values) {
            // 只返回真实核销的类型日志
            DynamicObject wfType = value.getWfLogObj().getDynamicObject("wftype");
            WriteOffTypeContext writeOffTypeContext = this.typeContexts.get(wfType.getPkValue());
            if (writeOffTypeContext.isWriteOff()) {
                doLogs.add(value);
            }
        }
        return doLogs;
    }
    /**
     * Unlike getLogs, returns every log, whether or not its type wrote anything off.
     */
    public List<WriteOffNLogInfo> getErrorLogs() {
        List<WriteOffNLogInfo> doLogs = new ArrayList<>(8);
        Collection<WriteOffNLogInfo> values = this.logs.values();
        for (WriteOffNLogInfo value : values) {
            doLogs.add(value);
        }
        return doLogs;
    }

    /**
     * Caches one context per type id. Every non-flow request, auto included, marks the context as
     * manual. The context is stored before its log is fetched, and a log made earlier by
     * getWriteOffLogByTypeId is reused rather than replaced.
     */
    public WriteOffTypeContext getTypeContext(long writeOffTypeId) {
        WriteOffTypeContext typeContext = this.typeContexts.get(writeOffTypeId);
        if (typeContext == null) {
            typeContext = new WriteOffTypeContext(this, getConfigManager().getWfTypeConfigById(writeOffTypeId));
            // 非流程核销即视为手工核销
            typeContext.setManualWriteOff(!isFlowWriteOff());
            typeContexts.put(writeOffTypeId, typeContext);
            WriteOffNLogInfo writeOffLog = this.getWriteOffLogByTypeId(writeOffTypeId);
            typeContext.setWriteOffLog(writeOffLog);
        }
        return typeContext;
    }

    public BillFieldInfoManager getBillFieldInfo() {
        if (billFieldInfoManager == null) {
            billFieldInfoManager = BillFieldInfoManager.create();
        }
        return billFieldInfoManager;
    }

    /**
     * The data source is built over the same BillFieldInfoManager that getBillFieldInfo returns,
     * creating that manager if needed.
     */
    public BillDataSource getBillDataSource() {
        if (billDataSource == null) {
            billDataSource = new BillDataSource(getBillFieldInfo());
        }
        return billDataSource;
    }

    public Map<String, Integer> getSeqMap() {
        return seqMap;
    }

    public WriteOffParamManager getWfParam() {
        if (wfParamManager == null) {
            wfParamManager = WriteOffParamManager.create();
        }
        return wfParamManager;
    }

    /**
     * Uses "1", "2" and "3" for flow, manual and auto, unlike the "F", "M" and "A" written to
     * logs, and returns an empty string for any other request kind.
     */
    public String getWfMode() {
        if (reqParam instanceof FlowWriteOffReqParam) {
            return "1";
        } else if (reqParam instanceof ManualWriteOffReqParam) {
            return "2";
        } else if (reqParam instanceof ManualAutoWfReqParam) {
            return "3";
        }
        return "";
    }

    /**
     * Created on first call with this context and reused afterwards.
     */
    public PluginFactory getPluginFactory() {
        if (pluginFactory == null) {
            pluginFactory = new PluginFactory(this);
        }
        return pluginFactory;
    }

}
