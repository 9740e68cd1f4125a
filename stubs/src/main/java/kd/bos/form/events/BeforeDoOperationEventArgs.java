// Stand-in of the Cosmic host: kd.bos.form.events.BeforeDoOperationEventArgs, only what the write-off module calls.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
}
