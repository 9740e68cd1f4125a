// Stand-in of the Cosmic host: kd.bos.entity.formula.BOSExpression, only what the write-off module calls.
package kd.bos.entity.formula;

public class BOSExpression {
}
