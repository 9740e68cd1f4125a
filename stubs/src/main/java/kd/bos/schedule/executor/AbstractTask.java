// Stand-in of the Cosmic host: kd.bos.schedule.executor.AbstractTask, only what the write-off module calls.
package kd.bos.schedule.executor;

public class AbstractTask {
}
