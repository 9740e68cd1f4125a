// Stand-in of the Cosmic host: kd.bos.list.plugin.AbstractListPlugin, only what the write-off module calls.
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
