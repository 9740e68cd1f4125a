// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.ConvertMetaServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

public class ConvertMetaServiceHelper {
}
