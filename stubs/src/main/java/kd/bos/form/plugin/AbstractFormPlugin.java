// Stand-in of the Cosmic host: kd.bos.form.plugin.AbstractFormPlugin, only what the write-off module calls.
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
