// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.DataEntitySerializerOption, only what the write-off module calls.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
}
