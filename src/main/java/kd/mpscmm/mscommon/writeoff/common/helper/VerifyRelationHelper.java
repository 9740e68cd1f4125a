/*
 * Maps a write-off category id to the verify relation code written back to AR/AP verification
 * records, and for a negative quantity sign swaps "appurin", "arsalout" or "apomin" for its
 * matching self code.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

/**
 * 根据核销类别获取核销关系（回写应收应付核销记录的 verifyrelation）
 */
public class VerifyRelationHelper {

    /**
     * 获取核销关系
     * <p>
     * 核销类别对应的核销关系见 WfRecordVerifyRelationHelper；含红字（退货）的汇总核销类别中，
     * 数量为负的核销记录是红字单据与其蓝字单据的对冲，取对应的自身核销关系
     *
     * @param writeOffTypeId 核销类别
     * @param signum 核销数量的符号
     * @return 核销关系
     */
    public static String getVerifyRelationByWriteOffTypeId(Long writeOffTypeId, int signum) {
        String verifyRelation = WfRecordVerifyRelationHelper.getVerifyRelation(writeOffTypeId);
        // A zero sign counts as non-negative, so only strictly negative quantities can change the
        // relation.
        if (signum >= 0) {
            return verifyRelation;
        }
        // Only these three relations have self variants; any other relation comes back unchanged,
        // even when the sign is negative.
        switch (verifyRelation) {
            case "appurin":
                return "purself";
            case "arsalout":
                return "salself";
            case "apomin":
                return "ominself";
            default:
                return verifyRelation;
        }
    }
}
