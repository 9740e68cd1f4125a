// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.SerializationUtils, only what the write-off module calls.
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
