// Stand-in of the Cosmic host: kd.bos.kdtx.sdk.session.ec.ECGlobalSession, only what the write-off module calls.
package kd.bos.kdtx.sdk.session.ec;

public class ECGlobalSession {
}
