// Stand-in of the Cosmic host: kd.bos.dataentity.utils.OrmUtils, only what the write-off module calls.
package kd.bos.dataentity.utils;

public class OrmUtils {
}
