/*
 * Lets filter plugins prune the candidate write-off objects at the start of write-off. The objects
 * are converted into WriteOffObjectArgs, and the plugins edit that args list in place. The
 * original WriteOffObject list is then trimmed by primary key to match what remains.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

public class FilterPluginProxy extends AbstractWFPluginProxy<IFilterPlugin> {
	
	private static final Log logger = LogFactory.getLog(FilterPluginProxy.class);

	public FilterPluginProxy(WriteOffParamManager paramManager) {
		super(paramManager);
	}

	/**
	 * 核销开始时条件过滤
	 * @param writeOffObjects 可核销对象集合
	 */
	public void filterObjCondition(List<WriteOffObject> writeOffObjects) {
		List<WriteOffObjectArgs> writeOffObjectArgs = WfPluginExtFactory.batchWriteObjectChangeArgs(writeOffObjects);
		filterCondition(writeOffObjectArgs);
		// Trimming is triggered only when the sizes differ, so a plugin that changes entries
		// without changing the count leaves the originals untouched.
		if (writeOffObjectArgs.size() != writeOffObjects.size()) {
			removeWriteOffObject(writeOffObjects, writeOffObjectArgs);
		}
	}
	
	/**
	 * 核销开始时条件过滤
	 * @param writeOffObjects 可核销对象集合
	 */
	public void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
		// Every applicable plugin receives the same list in turn, so each sees the result of the
		// plugins before it.
		List<IFilterPlugin> allPlugins = getAllPlugins("filterCondition");
		for (IFilterPlugin plugin : allPlugins) {
			plugin.filterCondition(writeOffObjects);
		}
		
	}
	
	/**
	 * 过滤调用方法对WriteOffObject产生的影响
	 * @param writeOffObjects 原始数据集合
	 * @param writeOffObjectArgs 过滤后的数据集合
	 * 		按PkValue与原始数据比对
	 */
	public static void removeWriteOffObject(List<WriteOffObject> writeOffObjects, List<WriteOffObjectArgs> writeOffObjectArgs) {
		if (writeOffObjectArgs.isEmpty()) {
			// An empty args list means every object was filtered out, so all originals are dropped
			// without comparing keys.
			writeOffObjects.clear();
			logger.info("核销扩展点插件已经过滤掉所有数据");
			return;
		}
		Set<Object> filterWriteOffObjectId = new HashSet<>(writeOffObjectArgs.size());
		for (WriteOffObjectArgs writeOffObjectArg : writeOffObjectArgs) {
			Object pk = writeOffObjectArg.getWriteOffObjectBase().getPkValue();
			// Args with a null primary key add nothing to the kept set.
			if (pk != null) {
				filterWriteOffObjectId.add(pk);
			}
		}
		Set<Object> writeOffObjectId = new HashSet<>(writeOffObjects.size());
		Iterator<WriteOffObject> it = writeOffObjects.iterator();
		while (it.hasNext()) {
			WriteOffObject curWriteOffObject = it.next();
			Object curObjectId = curWriteOffObject.getWriteOffObjectBase().getPkValue();
			// Originals with a null primary key are never removed.
			if (curObjectId != null) {
				writeOffObjectId.add(curObjectId);
				if (!filterWriteOffObjectId.contains(curObjectId)) {
					it.remove();
				}
			}
		}
		// The logged set holds every non-null key from the original list, kept or removed. For
		// example, with originals keyed 1, 2, 3 and args keyed 1, 3, object 2 is removed and the
		// log shows 1, 2 and 3.
		logger.info("核销扩展点插件过滤数据：" + writeOffObjectId);
		
	}

}
