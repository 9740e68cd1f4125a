// Stand-in of the Cosmic host: kd.bos.kdtx.common.Param, only what the write-off module calls.
package kd.bos.kdtx.common;

public interface Param {
}
