// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.BFTrackerServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.dataentity.OperateOption;
import java.util.List;
import java.util.HashSet;
import java.util.Map;

public class BFTrackerServiceHelper {

	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		return kd.bos.stub.Botp.loadLinkUpNodes(entity, entryKey, billIds, entryIds);
	}

	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds,
			Long[] entryIds, OperateOption option) {
		return kd.bos.stub.Botp.loadLinkDownNodes(entity, entryKey, billIds, entryIds);
	}

	/** The bills pushed down from the given bills: target entity -> target bill ids. */
	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
		return kd.bos.stub.Botp.findTargetBills(entity, billIds);
	}

	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds) {
		return loadLinkUpNodes(entity, entryKey, billIds, null, null);
	}

	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, Long[] billIds, OperateOption option) {
		return loadLinkUpNodes(entity, null, billIds, null, option);
	}

	/** The rows pushed down from the given entry rows. */
	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] entryIds) {
		return loadLinkDownNodes(entity, entryKey, null, entryIds, null);
	}
}
