// Stand-in of the Cosmic host: kd.bos.form.events.HyperLinkClickListener, only what the write-off module calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {
}
