// Stand-in of the Cosmic host: kd.bos.schedule.executor.AbstractTask, the base of a scheduled task.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

	public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
