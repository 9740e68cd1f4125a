// Stand-in of the Cosmic host: kd.bos.formula.excel.ExprParser, only what the write-off module calls.
package kd.bos.formula.excel;

public class ExprParser {
}
