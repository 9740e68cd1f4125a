// Stand-in of the Cosmic host: kd.bos.kdtx.sdk.session.ec.ECGlobalSession, the KDTX global session: services registered now run after the commit.
package kd.bos.kdtx.sdk.session.ec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.bos.stub.KdtxTables;
import kd.bos.stub.Registry;

/**
 * A global session opens in the current transaction; the services registered in it are queued and, when that
 * transaction commits, each runs in its own transaction: the class that services.properties names for
 * {@code <cloud>.<app>.<service>} is created and its {@code execute(param)} called; KdtxBusinessHelper logs the
 * branch under its business objects (those set for it, else its biz id) and keeps a failed one for a retry.
 * A rollback drops the queue. Asynchronous branches run the same way, after the commit. The committed session
 * and its business objects are kept in the KDTX tables (KdtxTables).
 */
public class ECGlobalSession {

	private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

	public static void begin(String scenesCode, DBRoute route) {
		Session session = new Session(scenesCode);
		CURRENT.set(session);
		TX.addCommitListener(new CommitListener() {
			@Override
			public void onEnded(boolean rollbacked) {
				if (CURRENT.get() == session) {
					CURRENT.remove();
				}
				if (!rollbacked) {
					session.run();
				}
			}
		});
	}

	/** The open session's id, or null when none is open. */
	public static String currentXid() {
		Session session = CURRENT.get();
		return session == null ? null : session.xid;
	}

	public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
			String bizId) {
		current().branches.add(new Branch(cloudId + "." + appId + "." + serviceName, param, branchScenesCode, bizId));
	}

	public static void setBusinessType(String businessType) {
		current().lastBranch().businessType = businessType;
	}

	public static void setBusinessInfo(List<String> businessInfo) {
		current().lastBranch().businessInfo = businessInfo;
	}

	public static void setAsync(boolean async) {
		current().lastBranch().async = async;
	}

	private static Session current() {
		Session session = CURRENT.get();
		if (session == null) {
			throw new IllegalStateException("No KDTX global session is open");
		}
		return session;
	}

	private static final class Session {
		private final String scenesCode;
		private final String xid = UUID.randomUUID().toString();
		private final List<Branch> branches = new ArrayList<>();

		Session(String scenesCode) {
			this.scenesCode = scenesCode;
		}

		Branch lastBranch() {
			return branches.get(branches.size() - 1);
		}

		void run() {
			// kept in the KDTX tables: open until every branch has run (a failed one after its retry)
			KdtxTables.begin(xid);
			Set<Branch> pending = Collections.synchronizedSet(new HashSet<>(branches));
			for (Branch branch : branches) {
				KdtxTables.business(xid, branch.businessType, businessIds(branch));
			}
			for (Branch branch : branches) {
				KdtxBusinessHelper.executeBranch(scenesCode, branch.branchScenesCode, businessIds(branch), () -> {
					branch.execute();
					if (pending.remove(branch) && pending.isEmpty()) {
						KdtxTables.status(xid, KdtxTables.DONE);
					}
				});
			}
			KdtxTables.status(xid, pending.isEmpty() ? KdtxTables.DONE : KdtxTables.FAILED);
		}

		private List<String> businessIds(Branch branch) {
			return branch.businessInfo != null ? branch.businessInfo : Collections.singletonList(branch.bizId);
		}
	}

	private static final class Branch {
		private final String service;
		private final Param param;
		private final String branchScenesCode;
		private final String bizId;
		private String businessType;
		private List<String> businessInfo;
		private boolean async;

		Branch(String service, Param param, String branchScenesCode, String bizId) {
			this.service = service;
			this.param = param;
			this.branchScenesCode = branchScenesCode;
			this.bizId = bizId;
		}

		void execute() {
			String className = Registry.lookup("services.properties", service);
			if (className == null) {
				throw new IllegalStateException("No KDTX service " + service);
			}
			Object instance = TypesContainer.createInstance(className);
			try (kd.bos.db.tx.TXHandle tx = TX.requiresNew()) {
				try {
					Method execute = instance.getClass().getMethod("execute", Param.class);
					execute.invoke(instance, param);
				} catch (InvocationTargetException e) {
					tx.markRollback();
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new IllegalStateException(e.getCause());
				} catch (ReflectiveOperationException e) {
					tx.markRollback();
					throw new IllegalStateException(service + " has no execute(Param)", e);
				}
			}
		}
	}
}
