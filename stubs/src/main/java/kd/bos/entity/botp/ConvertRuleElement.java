// Stand-in of the Cosmic host: kd.bos.entity.botp.ConvertRuleElement, only what the write-off module calls.
package kd.bos.entity.botp;

public class ConvertRuleElement {
}
