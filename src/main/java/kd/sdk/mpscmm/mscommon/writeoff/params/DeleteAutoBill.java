/*
 * Gathers the bills to delete, grouped into one AutoBillConf per bill type. add either starts a
 * new group or appends to an existing one, and getAllAutoBilId flattens every group's ids into a
 * single set.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;

/**
 * 删除生成单据配置类
 */
public class DeleteAutoBill {
	private List<AutoBillConf> autoBillConfigs = new ArrayList<>();

	public List<AutoBillConf> getAutoBillConfigs() {
		return autoBillConfigs;
	}

	public void setAutoBillConfigs(List<AutoBillConf> autoBillConfigs) {
		this.autoBillConfigs = autoBillConfigs;
	}

	public void add(String billType, Long id, Long wfTypeId, String billNo) {
		// Matches by exact billType equality. When several configs share a type, only the first
		// receives the id, and wfTypeId is used only when a new config is created.
		List<AutoBillConf> collect = autoBillConfigs.stream().filter(n -> n.getBillType().equals(billType)).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(collect)) {
			AutoBillConf autoBillConfig = new AutoBillConf(billType, id, wfTypeId, billNo);
			autoBillConfigs.add(autoBillConfig);
		} else {
			AutoBillConf autoBillConf = collect.get(0);
			autoBillConf.add(id, billNo);
		}
	}

	public Set<Long> getAllAutoBilId() {
		Set<Long> autoBillIds = new HashSet<>(16);
		for (AutoBillConf autoBillConf: autoBillConfigs) {
			autoBillIds.addAll(autoBillConf.getId());
		}
		return autoBillIds;
	}
}
