package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.BillSelectFieldLoadHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffServerHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;

public class UnCheckWriteOffEngine extends FlowBackWriteOffEngine {
	public UnCheckWriteOffEngine(DynamicObject[] billEntities, String operationKey) {
		super(billEntities, operationKey);
	}

	@Override
	protected void execute() {

		// 获取反审核的单据
		DynamicObject[] billEntities = this.getBillEntities();
		// The entity type is read from the first bill only, so the array must be non-empty and
		// every bill is taken to share that type.
		IDataEntityType entityType = billEntities[0].getDataEntityType();

		// 原单据的ID
		List<Object> billIds = Stream.of(billEntities).map(item -> item.get("id")).collect(Collectors.toList());

		// 获取反审核单据涉及的核销类型
		List<WriteOffTypeConfig> typeConfigs = getGetWfTypes(entityType, getOperationKey());

		Set<Object> orgIdSet = WriteOffServerHelper.getWFPlanOrgSet(billEntities);
		// 核销/反核销插件扩展工厂
		UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
		unWfPluginExtFactory.setWriteOffParamManager(this.getWriteOffParamManager());
		
		// 加载核销类型涉及的属性
		List<Long> typeIds = typeConfigs.stream().map(item -> item.getId()).collect(Collectors.toList());
		this.getAllProperty(typeIds,false);

		// Walks the types in reverse of the order returned by getGetWfTypes.
		for (int i = typeConfigs.size() - 1; i >= 0; i--) {
			WriteOffTypeConfig typeConfig = typeConfigs.get(i);
			// All bills are used by default; the list is narrowed only for planned types when the
			// org set lacks 0L. For example, with orgIdSet {0L} every bill is kept unfiltered.
			List<Object> typeBillIds = billIds;

			// 规划中的核销类型且未包含全部组织时，单据组织不在规划中则跳过
			if (WriteOffServerHelper.getAllWFPlanType().contains(typeConfig.getId()) && !orgIdSet.contains(0L)) {
				// Bills whose org fails isWriteOffPlan are dropped; if none remain, this type is
				// skipped.
				typeBillIds = Stream.of(billEntities)
						.filter(item -> WriteOffServerHelper.isWriteOffPlan(orgIdSet, item.getDynamicObject("org").getLong("id")))
						.map(item -> item.get("id")).collect(Collectors.toList());
				if (typeBillIds.isEmpty()) {
					continue;
				}
			}
			// 对应的核销记录单据
			String recordBillType = typeConfig.getRecordNum();

			WriteoffTemplateTypeEnum wfRecordTemplateEnum = typeConfig.getWfRecordTemplateEnum();
			// 如果核销类型无核销记录，跳过处理
			if (!StringUtils.isBlank(recordBillType)) {

				// 获取所有涉及的核销记录分录的字段，以及各自的名称
				Map<String, Set<String>> customBillFieldMap = BillSelectFieldLoadHelper
						.loadFields(Collections.singletonList(recordBillType));

				// Stays null when the template is none of the three handled kinds, which leads to
				// the skip below.
				List<Object> wfRecordIds = null;
				if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT.equals(wfRecordTemplateEnum)) {
					wfRecordIds = queryLeftRightWfRecordIds(recordBillType, Collections.singletonList(typeConfig.getId()), typeBillIds);
				} else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN.equals(wfRecordTemplateEnum)) {
					wfRecordIds = queryUpDownWfRecordIds(recordBillType, Collections.singletonList(typeConfig.getId()), typeBillIds);
				} else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST.equals(wfRecordTemplateEnum)) {
					wfRecordIds = queryMainAssistWfRecordIds(recordBillType, Collections.singletonList(typeConfig.getId()), typeBillIds);
				}

				if (wfRecordIds == null || wfRecordIds.isEmpty()) {
					continue;
				}

				//获取构建核销记录加载的所有字段
				String selectProperties = getSelectFields(customBillFieldMap, Collections.singletonList(typeConfig),
						recordBillType, wfRecordTemplateEnum);

				// Records are reloaded by the matched record IDs, not by bill IDs, so only records
				// of this type are checked.
				QFilter recordFilter = new QFilter("id", "in", wfRecordIds);
				// 根据查询条件加载核销记录单据
				Collection<DynamicObject> recordEntities = loadRecordsFromDB(recordBillType, selectProperties, recordFilter);

				unWfPluginExtFactory.batchCheck(new ArrayList<>(recordEntities), typeConfig, false);

				// 判断单据是否可以删除
				canDeleteAutoBill(recordEntities);
			}

		}
	}

	@Override
	protected UnWriteOffLog initUnWFLog() {
		// No log object is supplied by this engine.
		return null;
	}
}
