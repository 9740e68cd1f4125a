package kd.mpscmm.mscommon.writeoff.business.engine;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.AutoBillContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.IWFSnapshotQtyHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;

/**
 * description: 核销流程控制器
 *  
 */
public class WriteOffTypeContext implements IWFSnapshotQtyHolder {
	
	/**
	 * 业务类型
	 */
	private String billTypeKey = "";
	/**
	 * 核销数据匹配组
	 */
	private List<WriteOffMatchGroup> writeOffMatchGroups;
	/**
	 * 核销类别配置
	 */
	private WriteOffTypeConfig typeConfig;
	/**
	 * 核销核销日志，包括成功信息和失败以案
	 */
	private WriteOffNLogInfo writeOffLog;
	
	/**
	 * The engine-wide context this type runs under; the config manager and plugin factory are
	 * reached through it.
	 */
	private WriteOffExecuteContext executeContext;
	
	/**
	 * Built from the type config in the constructor; it takes snapshots from each record added
	 * through addRecordBill or loadSnapShootMap.
	 */
	private WFSnapshotContext snapshotContext;
	
	private AutoBillContext autoBillContext;
	/**
	 * 核销单据维护器
	 */
	private WFRecordManager recordManager = new WFRecordManager();
	/**
	 * 自定义的参数，该参数为返回值
	 */
	private Map<String, Object> custParams = new HashMap<>(16);
	/**
	 * 提示加载工具
	 */
	private HintDataMatcher hintDataLoader = new HintDataMatcher();
	/**
	 * 同冲核销，被同冲的核销原始数据
	 */
	private Map<Object, WriteOffObject> redBuleSrcObjs = new HashMap<>(16);
	
	/**
	 * Both sub-contexts are created from wfType here, so a type context is ready to use once
	 * constructed.
	 */
	public WriteOffTypeContext(WriteOffExecuteContext executeContext, WriteOffTypeConfig wfType) {
		this.typeConfig = wfType;
		this.executeContext = executeContext;
		this.autoBillContext = new AutoBillContext(wfType);
		this.snapshotContext = new WFSnapshotContext(wfType);
	}
	
	/**
	 * The mapper is initialized with the type and write-back configs first, then its snapshots are
	 * collected, then it is stored, so the snapshot context and record manager both receive the
	 * initialized mapper.
	 */
	public void addRecordBill(WriteOffRecordMapper writeOffRecordMapper) {
		// The write-back config is found by this type's config id through the engine's config
		// manager.
		WriteBackConfig writeBackConfig = 
				this.getExecuteContext().getConfigManager().getWriteBackConfigById(typeConfig.getId());
		writeOffRecordMapper.initBackWrite(typeConfig, writeBackConfig);
		this.snapshotContext.addSnapShots(writeOffRecordMapper.getNeedAddSnapShoot());
		this.recordManager.addRecord(writeOffRecordMapper);
	}

	@Override
	public BigDecimal getWriteOffQty(WriteOffObject writeOffObj) {
		// Answers from the snapshot context, which is fed by addRecordBill and loadSnapShootMap.
		return this.snapshotContext.getWriteOffQty(writeOffObj);
	}

	public String getBillTypeKey() {
		return billTypeKey;
	}

	public void setBillTypeKey(String billTypeKey) {
		this.billTypeKey = billTypeKey;
	}

	public WriteOffExecuteContext getExecuteContext() {
		return executeContext;
	}

	@Deprecated
	public void addAutoBill(List<GeneratorBillWf> generateBills) {
		this.autoBillContext.addAutoBill(generateBills);
	}

	public void loadSnapShootMap(Collection<Object> ids, String entityName) {
		this.snapshotContext.loadSnapShootMap(ids, entityName);
	}

	public AutoBillContext getAutoBillContext() {
		return autoBillContext;
	}

	@Deprecated
	public Map<String, DynamicObject> getAutoBillHeadMapping() {
		return this.autoBillContext.getAutoBillHeadMapping();
	}

	public boolean isMergeAutoBill() {
		return this.typeConfig.isMergeAutoBill();
	}

	public WriteOffTypeConfig getTypeConfig() {
		return typeConfig;
	}

	public WFRecordManager getRecordManager() {
		return recordManager;
	}

	public WFSnapshotContext getSnapshotContext() {
		return snapshotContext;
	}

	public WriteOffNLogInfo getWriteOffLog() {
		return writeOffLog;
	}

	/**
	 * Reads the "ismatch" key from custParams, which addMatchParams(String, Object) can set; if
	 * the key was never set the result is false.
	 */
	public boolean isMatch() {
		return this.getBooleanFromCustParam("ismatch");
	}
	
	public boolean isWriteOff() {
		return this.getBooleanFromCustParam("canwriteoff");
	}

	/**
	 * Stored in custParams rather than a field, so isManualWriteOff reads it back and callers of
	 * getCustParams see it too.
	 */
	void setManualWriteOff(boolean manualWriteOff) {
		this.custParams.put("isManualWriteOff", manualWriteOff);
	}
	
	public boolean isManualWriteOff() {
		return this.getBooleanFromCustParam("isManualWriteOff");
	}
	
	/**
	 * A missing key gives false; a present value is cast to Boolean, so storing any other type
	 * under these keys throws ClassCastException on read.
	 */
	private boolean getBooleanFromCustParam(String key) {
		Object isMatch = this.custParams.get(key);
		if (isMatch != null) {
			return (Boolean)isMatch;
		}
		return false;
	}
	
	void setWriteOffLog(WriteOffNLogInfo writeOffLog) {
		this.writeOffLog = writeOffLog;
	}

	/**
	 * Takes the entry for schemeId from the pre-match map through MapUtils.mapGetMapValue and
	 * copies every entry of value into it, so a key that is already present is overwritten by the
	 * new list.
	 */
	public void addMatchParams(Long schemeId, Map<String, List<List<Map<String, Object>>>> value) {
		Map<Long, Map<String, List<List<Map<String, Object>>>>> preMatchData = getPreMatchMap();
		Map<String, List<List<Map<String, Object>>>> params = MapUtils.mapGetMapValue(preMatchData, schemeId);
		params.putAll(value);
	}
	
	/**
	 * Created on first use and stored under "preMatchData", so later calls return and fill the
	 * same map.
	 */
	public Map<Long, Map<String, List<List<Map<String, Object>>>>> getPreMatchMap() {
		Map<Long, Map<String, List<List<Map<String, Object>>>>> preMatchData = 
				(Map<Long, Map<String, List<List<Map<String, Object>>>>>)custParams.get("preMatchData");
		if(preMatchData == null) {
			preMatchData = new HashMap<>(16);
			this.custParams.put("preMatchData", preMatchData);
		}
		return preMatchData;
	}
	
	/**
	 * 缓存匹配参数
	 * @param key
	 * @param value
	 */
	public void addMatchParams(String key, Object value) {
		// Writes into the same map the boolean getters read; for example, putting "canwriteoff"
		// with Boolean.TRUE makes isWriteOff return true.
		this.custParams.put(key, value);
	}

	public Map<String, Object> getCustParams() {
		return custParams;
	}

	public List<WriteOffMatchGroup> getMatchGroup() {
		return writeOffMatchGroups;
	}

	public void setMatchGroup(List<WriteOffMatchGroup> matchGroups) {
		this.writeOffMatchGroups = matchGroups;
	}

	public HintDataMatcher getHintDataLoader() {
		return hintDataLoader;
	}

	public PluginFactory getPluginFactory() {
		return this.executeContext.getPluginFactory();
	}

	/**
	 * Flattens the per-bill maps into one map keyed by primary key; if two bills share a key, the
	 * one read later wins.
	 */
	public void addRedBuleSrcObject(Map<String, Map<Object, WriteOffObject>> billToObjs) {
		for(Map<Object, WriteOffObject> objs : billToObjs.values()) {
			this.redBuleSrcObjs.putAll(objs);
		}
	}

	/**
	 * True as soon as any source object has been registered through addRedBuleSrcObject.
	 */
	public boolean isRBWriteOffTogether() {
		return !this.redBuleSrcObjs.isEmpty();
	}
	
	/**
	 * Returns null for a primary key that was never registered.
	 */
	public WriteOffObject getRBWriteOffObject(Object pkValue) {
		return this.redBuleSrcObjs.get(pkValue);
	}
	
}
