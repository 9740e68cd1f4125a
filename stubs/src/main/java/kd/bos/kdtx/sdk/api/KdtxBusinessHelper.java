// Stand-in of the Cosmic host: kd.bos.kdtx.sdk.api.KdtxBusinessHelper, the KDTX log of a business object and its manual retry, kept in memory.
package kd.bos.kdtx.sdk.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KdtxBusinessHelper {

	private static final Log LOG = LogFactory.getLog(KdtxBusinessHelper.class);

	/** scene#businessId -> log lines, oldest first */
	private static final Map<String, List<TxLogInfo>> LOGS = new HashMap<>();
	/** scene#businessId -> branches whose last run failed */
	private static final Map<String, List<Branch>> FAILED = new HashMap<>();

	/**
	 * The stand-in's runtime runs each branch of a committed global transaction through here: the outcome is
	 * logged under every business object of the branch, and a failed branch waits for {@link #manuallyRetry}.
	 */
	public static boolean executeBranch(String scenesCode, String branchScenesCode, List<String> businessIds,
			Runnable branch) {
		return run(new Branch(scenesCode, branchScenesCode, businessIds, branch), TriggerType.AUTO);
	}

	public static synchronized List<TxLogInfo> queryTxLogInfo(String scenesCode, String businessId) {
		List<TxLogInfo> logs = LOGS.get(key(scenesCode, businessId));
		return logs == null ? new ArrayList<>() : new ArrayList<>(logs);
	}

	/** Runs again the failed branches of the business object. */
	public static void manuallyRetry(String scenesCode, String businessId) {
		List<Branch> failed;
		synchronized (KdtxBusinessHelper.class) {
			List<Branch> branches = FAILED.get(key(scenesCode, businessId));
			failed = branches == null ? new ArrayList<>() : new ArrayList<>(branches);
		}
		for (Branch branch : failed) {
			run(branch, TriggerType.MANUAL);
		}
	}

	private static boolean run(Branch branch, TriggerType trigger) {
		TxLogInfo log = new TxLogInfo();
		log.setTxDesc(branch.scenesCode);
		log.setBranchDesc(branch.branchScenesCode);
		log.setActionType(ActionType.EXECUTE.getCode());
		log.setTriggerType(String.valueOf(trigger.getCode()));
		log.setCreateTime(new Date());
		boolean success;
		try {
			branch.work.run();
			success = true;
		} catch (RuntimeException e) {
			LOG.error("KDTX branch " + branch.branchScenesCode + " of " + branch.businessIds + " failed", e);
			success = false;
		}
		log.setResult((success ? TxOperationResult.SUCCESS : TxOperationResult.FAIL).getCode());
		log.setUpdatedTime(new Date());
		synchronized (KdtxBusinessHelper.class) {
			for (String businessId : branch.businessIds) {
				String key = key(branch.scenesCode, businessId);
				LOGS.computeIfAbsent(key, k -> new ArrayList<>()).add(log);
				List<Branch> failed = FAILED.computeIfAbsent(key, k -> new ArrayList<>());
				failed.remove(branch);
				if (!success) {
					failed.add(branch);
				}
			}
		}
		return success;
	}

	private static String key(String scenesCode, String businessId) {
		return scenesCode + "#" + businessId;
	}

	private static final class Branch {
		private final String scenesCode;
		private final String branchScenesCode;
		private final List<String> businessIds;
		private final Runnable work;

		Branch(String scenesCode, String branchScenesCode, List<String> businessIds, Runnable work) {
			this.scenesCode = scenesCode;
			this.branchScenesCode = branchScenesCode;
			this.businessIds = new ArrayList<>(businessIds);
			this.work = work;
		}
	}
}
