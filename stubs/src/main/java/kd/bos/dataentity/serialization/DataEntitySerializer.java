// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.DataEntitySerializer, only what the write-off module calls.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
}
