// Stand-in of the Cosmic host: kd.bos.entity.EntityTypeUtil, only what the write-off module calls.
package kd.bos.entity;

public class EntityTypeUtil {
}
