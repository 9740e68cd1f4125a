// Stand-in of the Cosmic host: kd.bos.entity.ExtendedDataEntity, only what the write-off module calls.
package kd.bos.entity;

public class ExtendedDataEntity {
}
