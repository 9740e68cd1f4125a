// Stand-in of the Cosmic host: kd.bos.entity.OpBizRuleSetWriter, only what the write-off module calls.
package kd.bos.entity;

public class OpBizRuleSetWriter {
}
