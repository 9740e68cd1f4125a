// Stand-in of the Cosmic host: kd.bos.form.operate.AbstractOperate, an operation a form runs, as a plug-in sees it.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {

	private final String operateKey;
	private final OperateOption option = OperateOption.create();

	public AbstractOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}
}
