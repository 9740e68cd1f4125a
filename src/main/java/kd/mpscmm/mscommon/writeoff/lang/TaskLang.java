/*
 * Builds localized labels for write-off task steps: record generation, bill write-back per
 * database route, plugin execution and automatic bill generation. writeBack first maps a route
 * code to a localized database name through translateDBRoute, then inserts that name into its
 * label with String.format.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

public class TaskLang {

	public static String generateRecord() {
		return  ResManager.loadKDString("核销记录生成后自定义扩展", "generateRecord", "mpscmm-mscommon-writeoff", new Object[0]);
	}

	public static String writeBack(String dBRout) {
		String dbAlias = translateDBRoute(dBRout);
		return String.format(ResManager.loadKDString("单据反写-【%s】", "writeBack", "mpscmm-mscommon-writeoff", new Object[0]), dbAlias);
	}

	/**
	 * Maps each known route code to a localized database name, and returns any other code
	 * unchanged, so writeBack("xyz") still yields a label containing xyz. A null route throws
	 * NullPointerException because a switch on a String dereferences it.
	 */
	private static String translateDBRoute(String dBRout) {
		switch (dBRout) {
		case "scm":
			return ResManager.loadKDString("供应链库", "dbscm", "mpscmm-mscommon-writeoff", new Object[0]);
		case "fi":
			return ResManager.loadKDString("财务库", "dbfi", "mpscmm-mscommon-writeoff", new Object[0]);
		case "cal":
			return ResManager.loadKDString("存货核算库", "dbcal", "mpscmm-mscommon-writeoff", new Object[0]);
		case "phm":
			return ResManager.loadKDString("制造云库", "dbphm", "mpscmm-mscommon-writeoff", new Object[0]);
		case "drp":
			return ResManager.loadKDString("渠道库", "dbdrp", "mpscmm-mscommon-writeoff", new Object[0]);
		case "qmc":
			return ResManager.loadKDString("质量云", "dbqmc", "mpscmm-mscommon-writeoff", new Object[0]);
		case "icc":
			return ResManager.loadKDString("协同库", "dbicc", "mpscmm-mscommon-writeoff", new Object[0]);
		case "taxc":
			return ResManager.loadKDString("税务库", "dbtaxc", "mpscmm-mscommon-writeoff", new Object[0]);
		default:
			return dBRout;
		}
	}

	/**
	 * The plugin class's simple name fills the bracketed %s, without its package.
	 */
	public static String executePlugin(Class<? extends IKdtxWfPlugin> clazz) {
		return String.format(ResManager.loadKDString("执行插件-【%s】", "executePlugin", "mpscmm-mscommon-writeoff", new Object[0]), clazz.getSimpleName());
	}

	/**
	 * The alias is inserted as given, with no translation step like the one writeBack uses.
	 */
	public static String autoGenerateBill(String alias) {
		return String.format(ResManager.loadKDString("自动生成单据-【%s】", "autoGenerateBill", "mpscmm-mscommon-writeoff", new Object[0]), alias);
	}

}
