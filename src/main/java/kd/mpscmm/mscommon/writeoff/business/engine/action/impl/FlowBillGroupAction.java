/*
 * Builds the match groups for flow-mode write-off, starting from the bills named in the request.
 * For each write-off type that has a bill config for the request's entity, the bills are queried,
 * filtered by the org write-off parameter and then by a type-specific rule, and widened by any
 * extra plugin filters. Each bill is turned into write-off objects and grouped by bill config, and
 * then split into match groups by the workflow scheme's operate configs, schemes and match rules.
 * The query results and org parameters are cached on the instance, so one instance serves one
 * execution context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.service.AutoVerifyParamService;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextFlowConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffBillGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

import org.apache.commons.collections.CollectionUtils;

/***
 * 按流程核销模式进行核销主方单据分组
 * 
 *
 */

public class FlowBillGroupAction extends AbstractBillGroupAction {

	/**
	 * Write-off type ids whose bills are kept only when their org passes isWriteOffPlan; all other
	 * types skip the org check in doWriteOff.
	 */
	public static final Set<Long> allWFPlanTypeIdSet = new HashSet<>(16);

	/**
	 * Org id to the iswriteoffplan parameter value, loaded lazily on the first isWriteOffPlan call
	 * and reused for the life of this instance.
	 */
	private Map<Long, String> orgAndValueMap;

	static {

		// 需校验组织核销参数的按流程核销类型

		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN);
		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK);
		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK);
		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_AP_REDBACK);

		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE);
		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT);
		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK);
		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK);

		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN);
		allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK);

	}

	/**
	 * Bill query results keyed by "entity-mainFieldEntry", so several write-off types that use the
	 * same entity and entry query the database only once.
	 */
	private Map<String, DynamicObjectCollection> cacheQueryInfo = new HashMap<>(16);

	/***
	 * 核销开始数据初始化，获取需参与核销的单据信息
	 */
	@Override
	protected List<WriteOffMatchGroup> getBillGroup() {

		// The request parameter is cast to FlowWriteOffReqParam, so this action only works with
		// flow-mode requests.
		WriteOffExecuteContext executeContext = this.getExecuteContext();

		FlowWriteOffReqParam reqParam = (FlowWriteOffReqParam) executeContext.getReqParam();

		String reqbillEntity = reqParam.getReqbillEntity();

		List<WriteOffMatchGroup> groups = new ArrayList<>(16);

		List<WriteOffTypeConfig> typeConfigs = this.getConfigManager().getAllWriteOffTypeConfigs();

		for (WriteOffTypeConfig typeConfig : typeConfigs) {

			log.info("读取类别" + typeConfig.getName() + "分组配置");

			List<WriteOffBillConfig> bills = new ArrayList<>(8);

			// 需要将参与核销的单据过滤出来
			for (WriteOffBillConfig billConfigs : typeConfig.getBillConfigs()) {

				// A bill config takes part only if its bill type is the request's entity and it is
				// marked as needing write-off; a type with no such config is skipped entirely.
				if (!billConfigs.getBillType().equals(reqbillEntity)) {
					continue;
				} else if (!billConfigs.isNeedWriteOff()) {
					continue;
				}

				bills.add(billConfigs);
			}

			if (CollectionUtils.isEmpty(bills)) {
				log.info("类别" + typeConfig.getName() + "参与核销的单据不匹配。");
				continue;
			}

			// Groups from every qualifying type are appended in config order into one result list.
			List<WriteOffMatchGroup> billGroup = this.doWriteOff(typeConfig, bills, reqParam);

			groups.addAll(billGroup);
		}

		return groups;
	}

	private List<WriteOffMatchGroup> doWriteOff(WriteOffTypeConfig typeConfig, List<WriteOffBillConfig> bills,
			FlowWriteOffReqParam reqParam) {

		// 取第一条单据配置的主字段分录
		String mainFieldEntry = bills.get(0).getMainFieldEntry();

		// The main field entry comes from the first matching bill config only, so all matched
		// configs of a type are queried with that one entry.
		DynamicObjectCollection dataEntities = queryDataEntity(reqParam, mainFieldEntry);

		if (CollectionUtils.isEmpty(dataEntities)) {
			// An empty query for the requested ids stops the whole run with an error, rather than
			// skipping just this type.
			throw new KDBizException(EngineLang.reqBillNotExist(reqParam.getReqbillIds()));
		}

		// 判断当前组织是否可以进行核销

		Long wfTypeId = typeConfig.getId();

		if (allWFPlanTypeIdSet.contains(wfTypeId)) {
			// Removes rows from the copy returned by queryDataEntity, so the cached collection
			// keeps every row for the next type.
			dataEntities.removeIf(row -> !this.isWriteOffPlan(row.getLong("org")));
			if (dataEntities.isEmpty()) {
				log.info("核销平台：当前组织无法进行核销。");
				return Collections.emptyList();
			}
		}

		WriteOffPluginProxy writeOffPluginProxy = this.getExecuteContext().getPluginFactory()
				.createWriteOffPluginProxy(typeConfig);

		// The type's plugin may return extra filters; bills they select are appended to the
		// requested ones and take part in the same grouping.
		List<QFilter> billObjFilter = writeOffPluginProxy.extendFlowBillObjFilter(reqParam.getReqbillEntity(),
				dataEntities);

		if (billObjFilter != null && !billObjFilter.isEmpty()) {
			DynamicObjectCollection datas = this.getExecuteContext().getBillDataSource()
					.queryBillData(reqParam.getReqbillEntity(), mainFieldEntry,
							billObjFilter.toArray(new QFilter[billObjFilter.size()]));

			if (datas != null && !datas.isEmpty()) {
				// Appended rows may repeat requested bills; groupBillByWriteOffType keeps only the
				// first object with a given primary key.
				dataEntities.addAll(datas);
			}
		}

		// 对于自动核销或者回写单据的采购退料出库单，需要进行判断
		DynamicObject[] wfDataEntities = purinBillIsWriteOff(dataEntities, wfTypeId);

		if ((wfDataEntities == null || wfDataEntities.length == 0)) {
			return Collections.emptyList();
		}

		List<WriteOffBillGroup> writeOffBillTypeGroups = groupBillByWriteOffType(typeConfig, wfDataEntities,
				reqParam.getReqbillEntity());

		if (CollectionUtils.isEmpty(writeOffBillTypeGroups)) {
			return Collections.emptyList();
		}

		// 拆分为按规则分组的集合
		return splitGroup(typeConfig, reqParam, writeOffBillTypeGroups, false);
	}

	/**
	 * 按实体和主字段分录缓存单据数据，返回缓存数据的副本
	 * 
	 * @param reqParam       请求参数
	 * @param mainFieldEntry 主字段分录
	 * @return 单据数据副本
	 */
	private DynamicObjectCollection queryDataEntity(FlowWriteOffReqParam reqParam, String mainFieldEntry) {

		// Queries by the requested bill ids only on a cache miss for this entity and entry pair.
		String reqbillEntity = reqParam.getReqbillEntity();

		String key = reqbillEntity + "-" + mainFieldEntry;

		DynamicObjectCollection dataEntities = this.cacheQueryInfo.get(key);

		if (dataEntities == null) {
			QFilter queryFilter = new QFilter("id", "in", reqParam.getReqbillIds());
			dataEntities = this.getExecuteContext().getBillDataSource().queryBillData(reqbillEntity, mainFieldEntry,
					queryFilter);

			this.cacheQueryInfo.put(key, dataEntities);
		}

		// Returns a fresh collection holding the cached rows, so later removeIf or addAll calls on
		// the result do not change the cache's own list.
		DynamicObjectCollection newDataEntities = new DynamicObjectCollection();
		newDataEntities.addAll(dataEntities);

		return newDataEntities;
	}

	/**
	 * 采购退料出库单，只保留自动核销或者回写单据类型的单据
	 * 
	 * @param dataEntities 单据数据
	 * @param wfTypeId     核销类型ID
	 * @return 参与核销的单据
	 */
	private DynamicObject[] purinBillIsWriteOff(List<DynamicObject> dataEntities, Long wfTypeId) {
		// Only the WFTYPE_PURIN_REDBACK type is filtered; for any other type every row is returned
		// as an array.
		if (!WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK.equals(wfTypeId)) {
			return dataEntities.toArray(new DynamicObject[dataEntities.size()]);
		}

		AutoVerifyParamService autoVerifyParam = new AutoVerifyParamService();

		List<DynamicObject> list = new ArrayList<>(16);

		for (int i = 0; i < dataEntities.size(); i++) {

			DynamicObject curBill = dataEntities.get(i);

			// 查询单据类型是不是自动核销或者回写单据类型
			if (autoVerifyParam.getAutoVerifyOrRedBill(curBill)) {
				list.add(curBill);
			}
		}

		return list.toArray(new DynamicObject[list.size()]);
	}

	/**
	 * 将在同一个单据定义分组处的单据分组依据匹配规则进行拆分
	 * 
	 * @param typeConfig             核销类型配置
	 * @param reqParam               请求参数
	 * @param writeOffBillTypeGroups 单据定义分组
	 * @param isShareAssist          是否共享辅核
	 * @return 按匹配规则拆分后的分组
	 */
	private List<WriteOffMatchGroup> splitGroup(WriteOffTypeConfig typeConfig, FlowWriteOffReqParam reqParam,
			List<WriteOffBillGroup> writeOffBillTypeGroups, boolean isShareAssist) {

		List<WriteOffMatchGroup> groups = new ArrayList<>(16);

		// 通过流程找到对应的下游、上游关系，并且匹配是否满足条件

		WorkflowSchemeConfig workFlowShemeConfig = this.getConfigManager()
				.getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());

		for (WriteOffBillGroup writeOffBillTypeGroup : writeOffBillTypeGroups) {

			WriteOffBillConfig billTypeConfig = writeOffBillTypeGroup.getBillTypeConfig();

			// Operate configs are looked up by the bill alias and the request's operation key; a
			// bill group with none is skipped and only logged.
			List<WorkflowBillOperateConfig> operateConfigs = workFlowShemeConfig
					.getBillOperateConfigByOper(billTypeConfig.getBillAlias(), reqParam.getOperationKey());

			if (operateConfigs == null || operateConfigs.isEmpty()) {

				// 没有找到策略配置，则不参与核销
				log.info("核销平台获取单据分组失败，没有匹配的流程核销单据配置。" + billTypeConfig.getBillAlias());

				continue;
			}

			List<WriteOffObject> typeWriteOffObjs = writeOffBillTypeGroup.getWriteOffObjects();

			for (WorkflowBillOperateConfig wfFlowConfig : operateConfigs) {

				// typeWriteOffObjs is checked again for each operate config, so once it is empty
				// every later config only records a "no flow scheme objects" note.
				if (typeWriteOffObjs.isEmpty()) {
					this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs,
							EngineLang.notFlowSchemeObjs(workFlowShemeConfig));
					continue;
				}

				// Objects that meet this operate config's filter are taken for its schemes; when
				// none match, a note is recorded against the remaining objects and the next config
				// is tried.
				List<WriteOffObject> matchedObj = WriteOffGroupHelper.getMatchedObjAndRemove(wfFlowConfig,
						typeWriteOffObjs);

				if (matchedObj.isEmpty()) {
					this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs,
							EngineLang.notMatchFlowSchemeFilter(workFlowShemeConfig));
					continue;
				}

				List<SchemeContextFlowConfig> schemeContextConfigs = wfFlowConfig.getSchemeContextConfigs();

				for (SchemeContextConfig schemeContextConfig : schemeContextConfigs) {

					SchemeConfig schemeConfig = this.getConfigManager()
							.getSchemeConfigById(schemeContextConfig.getSchemeId(), typeConfig.getId());

					// Schemes without conditions are not run in flow mode; a note is recorded
					// under the scheme id and the next scheme is tried.
					if (schemeConfig.isNoCondition()) {
						this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs, schemeConfig.getId(),
								EngineLang.notAllowExecuteNoCondition(schemeConfig));
						continue;
					}

					MatchRuleConfig matchRuleConfig = this.getConfigManager()
							.getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());

					// A null match rule means the scheme's rule is not available; the scheme is
					// skipped with a note.
					if (matchRuleConfig == null) {
						this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs, schemeConfig.getId(),
								EngineLang.matchRuleNotEnable(schemeConfig));
						continue;
					}

					List<WriteOffMatchGroup> writeOffMatchGroups = WriteOffGroupHelper.groupByMatchRule(typeConfig,
							billTypeConfig, schemeContextConfig, schemeConfig, matchRuleConfig, matchedObj,
							this.getExecuteContext().getPluginFactory());

					for (WriteOffMatchGroup writeOffMatchGroup : writeOffMatchGroups) {
						// Each resulting group is tagged with the operate config that produced it,
						// so later stages know which flow config applies.
						writeOffMatchGroup.setWfFlowConfig(wfFlowConfig);
					}

					groups.addAll(writeOffMatchGroups);
				}
			}
		}

		return groups;
	}

	/**
	 * 按单据类型进行分组
	 * 
	 * @param typeConfig   核销类型配置
	 * @param dataEntities 数据包
	 * @param billEntity   参与核销的单据
	 * @return 单据分组
	 */
	private List<WriteOffBillGroup> groupBillByWriteOffType(WriteOffTypeConfig typeConfig,
			DynamicObject[] dataEntities, String billEntity) {

		// Primary keys already placed in a group, shared across all bill configs, so an object
		// lands in at most one bill group, the first config that accepts it.
		Set<Object> groupedObjIds = new HashSet<>(16);

		List<WriteOffBillGroup> writeOffBillGroups = new ArrayList<>();

		List<WriteOffBillConfig> billConfigs = typeConfig.getBillConfigs();

		for (WriteOffBillConfig billConfig : billConfigs) {

			// 自动/关联生成单据，不能作为核销方

			if (billConfig.isNeedGenerate()) {
				log.info("核销平台：自动生成单据不能作为主方进行核销——" + typeConfig.getName());
				continue;
			}

			if (!billEntity.equals(billConfig.getBillType())) {
				continue;
			}

			// 该单据类型分组下的核销对象
			List<WriteOffObject> writeOffObjects = new ArrayList<>();

			// Each bill is expanded into write-off objects for this config, and each object is
			// then filtered on its own.
			for (DynamicObject dataEntity : dataEntities) {

				List<WriteOffObject> loadObjects = WriteOffGroupHelper.buildWriteOffObjects(typeConfig, billConfig,
						dataEntity);

				// 筛选可以参与该单据类型的核销对象
				for (WriteOffObject writeOffObject : loadObjects) {

					// An object already placed by an earlier config or bill is skipped silently,
					// with no note.
					if (groupedObjIds.contains(writeOffObject.getWriteOffObjectPk())) {
						continue;
					}

					// 核销剩余数量为0或流程已完成的不参与核销
					if (writeOffObject.isCurWriteOffZero() || writeOffObject.isWfComplete()) {
						WriteOffExeucteInfo executeInfo = this.getExecuteContext().getExecuteInfo();
						executeInfo.addInfo(dataEntity.get("id"), typeConfig.getId(),
								writeOffObject.getWriteOffObjectPk(), 0L, EngineLang.curWriteOffIsZero(
										typeConfig, billConfig));
						continue;
					}

					// 判断核销类型是否满足条件

					if (!this.checkCondtionWithOutStatus(billConfig, writeOffObject)
							|| !billConfig.checkHighCondtion(writeOffObject)) {
						WriteOffExeucteInfo executeInfo = this.getExecuteContext().getExecuteInfo();

						executeInfo.addInfo(dataEntity.get("id"), typeConfig.getId(),
								writeOffObject.getWriteOffObjectPk(), 0L, EngineLang.writeOffTypeNotFilter(typeConfig,
										billConfig));
						continue;
					}

					writeOffObjects.add(writeOffObject);

					groupedObjIds.add(writeOffObject.getWriteOffObjectPk());
				}
			}

			// A bill group is created only when at least one object passes, so the result holds no
			// empty groups.
			if (CollectionUtils.isNotEmpty(writeOffObjects)) {

				WriteOffBillGroup writeOffGroup = new WriteOffBillGroup(typeConfig, billConfig);

				writeOffGroup.addWriteOffObjects(writeOffObjects);

				writeOffBillGroups.add(writeOffGroup);
			}
		}

		return writeOffBillGroups;
	}

	/**
	 * 按当前操作替换单据状态后，判断条件是否满足
	 * 
	 * @param billConfig     单据配置
	 * @param writeOffObject 核销对象
	 * @return 是否满足条件
	 */
	private boolean checkCondtionWithOutStatus(WriteOffBillConfig billConfig, WriteOffObject writeOffObject) {

		// The condition values are read from the object, and billstatus is then replaced according
		// to the operation being run.
		Map<String, Object> map = billConfig.getCondtionValueMap(writeOffObject);

		String operationKey = ((FlowWriteOffReqParam) getExecuteContext().getReqParam()).getOperationKey();

		// 这里的状态更新，需要和配置的下拉框参数相对应，
		switch (operationKey) {
		case "submit":
			map.put("billstatus", "B");
			break;
		case "audit":
			map.put("billstatus", "C");
			break;
		case "unsubmit":
			map.put("billstatus", "A");
			break;
		case "unaudit":
			map.put("billstatus", "A");
			break;
		default:
			break;
		}

		return billConfig.checCondtionByParamMap(map);
	}

	/**
	 * 判断当前组织是否满足核销条件
	 * 
	 * @param orgId 组织ID
	 * @return 是否可以核销
	 */
	public boolean isWriteOffPlan(Long orgId) {

		// The parameter table is read once, and every row with fkey 'iswriteoffplan' is loaded for
		// all orgs; later calls use only the map.
		if (orgAndValueMap == null) {

			orgAndValueMap = new HashMap<>(16);

			DBRoute route = new DBRoute("scm");
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey = 'iswriteoffplan'");
			DataSet paramSet = DB.queryDataSet("WriteOffServerHelper", route, sqlBuilder);
			for (Row param : paramSet) {
				// If an org has more than one row, the last one read overwrites the earlier
				// values.
				orgAndValueMap.put(param.getLong("forgid"), param.getString("fvalue"));
			}
		}

		// 组织ID为0的参数对所有组织生效
		String value = orgAndValueMap.get(0L);

		// Org 0 acts as a global switch: a value of "1" lets every org through without checking
		// its own row.
		if (value != null && "1".equals(value)) {
			return true;
		}

		// Otherwise the org's own value decides. For example, with {0:"0", 100:"1"}, org 100
		// returns true and org 200, which has no row, returns false.
		value = orgAndValueMap.get(orgId);

		if (value != null && "1".equals(value)) {
			return true;
		}

		return false;
	}

}
