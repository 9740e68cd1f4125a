// Stand-in of the Cosmic host: kd.bos.entity.validate.AbstractValidator, only what the write-off module calls.
package kd.bos.entity.validate;

public class AbstractValidator {
}
