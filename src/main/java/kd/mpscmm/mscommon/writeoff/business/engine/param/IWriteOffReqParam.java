package kd.mpscmm.mscommon.writeoff.business.engine.param;

/**
 * description: 核销请求参数
 * <p/>
 * 流程核销见 FlowWriteOffReqParam，手工（自动）核销见 AbstractManualReqParam 的子类；
 * 核销引擎根据请求参数的类型确定核销模式
 */
public interface IWriteOffReqParam {

}
