/*
 * Outcome of a bill generation, made only through the two factories. A success carries the bills
 * and a null reason; a failure carries the reason and null bills.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据生成结果：成功时携带生成的目标单据，失败时携带失败原因
 */
public class GenerateResult {

    /** 是否生成成功 */
    private boolean success;

    /** 生成的目标单据 */
    private List<DynamicObject> bill;

    /** 失败原因 */
    private String failReason;

    /** 生成所用的转换规则ID */
    private String botpid;

    /**
     * Private so that the success flag and its payload always match.
     */
    private GenerateResult(boolean success, List<DynamicObject> bill, String failReason) {
        this.success = success;
        this.bill = bill;
        this.failReason = failReason;
    }

    /**
     * 生成成功
     *
     * @param bill 生成的目标单据
     * @return 生成结果
     */
    public static GenerateResult createSuccessResult(List<DynamicObject> bill) {
        return new GenerateResult(true, bill, null);
    }

    /**
     * 生成失败
     *
     * @param failReason 失败原因
     * @return 生成结果
     */
    public static GenerateResult createFailResult(String failReason) {
        return new GenerateResult(false, null, failReason);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<DynamicObject> getBill() {
        return bill;
    }

    public String getFailReason() {
        return failReason;
    }

    /**
     * The conversion rule id is set separately, after either factory has built the result.
     */
    public void setBotpid(String botpid) {
        this.botpid = botpid;
    }
}
