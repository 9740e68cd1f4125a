// Stand-in of the Cosmic host: kd.bos.entity.botp.plugin.AbstractConvertPlugIn, the base of a conversion (BOTP push) plug-in.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

	private OperateOption option = OperateOption.create();

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
	}
}
