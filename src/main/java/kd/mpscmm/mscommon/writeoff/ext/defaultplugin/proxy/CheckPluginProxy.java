/*
 * Runs the validation plugins that apply to the current write-off type over write-off record
 * bills, in three modes. The modes are per-record with an exception, per-record returning a flag,
 * and a batch pass. Each mode fetches its plugins under its own method name, so circuit-breaking
 * can be configured per mode.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class CheckPluginProxy extends AbstractWFPluginProxy<IWriteOffCheckPlugin> {
	
	public CheckPluginProxy(WriteOffParamManager paramManager) {
		super(paramManager);
	}

	public boolean check(DynamicObject recordBill){
		// The first plugin returning false causes a throw, so this method either returns true or
		// throws, never false.
		List<IWriteOffCheckPlugin> allPlugins = getAllPlugins("check");
		for (IWriteOffCheckPlugin plugin : allPlugins) {
			if(!plugin.check(recordBill)) {
				throw new KDBizException(EngineLang.writeOffValidateFail());
			}
		}
		return true;
	}

	public boolean checkWithoutException(DynamicObject recordBill){
		List<IWriteOffCheckPlugin> allPlugins = getAllPlugins("checkWithoutException");
		for (IWriteOffCheckPlugin plugin : allPlugins) {
			if(!plugin.checkWithoutException(recordBill)) {
				// The remaining plugins are skipped once one fails.
				return false;
			}
		}
		return true;
	}

	public void batchCheckRecords(List<WriteOffRecordMapper> records) {
		// Null or empty input returns before plugins are fetched, so no plugin log line is
		// written.
		if (records == null || records.isEmpty()) {
			return;
		}
		List<DynamicObject> recordObjs = new ArrayList<>(records.size());
		for (WriteOffRecordMapper writeOffRecordMapper : records) {
			recordObjs.add(writeOffRecordMapper.getRecordBill());
		}
		List<IWriteOffCheckPlugin> allPlugins = getAllPluginsWithLog("batchCheck");
		try(TraceSpan trace = Tracer.create("WriteOffPlugin-IWriteOffCheckPlugin-batchCheck", "batchCheck")){
			for (IWriteOffCheckPlugin plugin : allPlugins) {
				if (!plugin.batchCheck(recordObjs)) {
					// The failing plugin's simple name is logged before the throw; later plugins
					// do not run.
					log.info("核销校验插件：" + plugin.getClass().getSimpleName() + "");
					throw new KDBizException(EngineLang.writeOffValidateFail());
				}
			}
		}
	}

}
