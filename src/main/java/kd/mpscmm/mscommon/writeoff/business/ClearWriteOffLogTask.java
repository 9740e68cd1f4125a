/*
 * Scheduled task, marked deprecated, whose execute method accepts the request context and
 * parameters and does nothing with them.
 */
package kd.mpscmm.mscommon.writeoff.business;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

@Deprecated
public class ClearWriteOffLogTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
	}
}
