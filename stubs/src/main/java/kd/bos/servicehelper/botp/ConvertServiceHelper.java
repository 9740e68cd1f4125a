// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.ConvertServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
}
