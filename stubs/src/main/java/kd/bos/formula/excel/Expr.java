// Stand-in of the Cosmic host: kd.bos.formula.excel.Expr, only what the write-off module calls.
package kd.bos.formula.excel;

public class Expr {
}
