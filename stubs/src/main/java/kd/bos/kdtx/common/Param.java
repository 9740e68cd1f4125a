// Stand-in of the Cosmic host: kd.bos.kdtx.common.Param, the parameter a KDTX (final-consistency) service is registered with.
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
