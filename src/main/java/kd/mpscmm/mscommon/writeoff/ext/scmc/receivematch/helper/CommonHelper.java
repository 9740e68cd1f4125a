/*
 * Two helpers for receipt matching: a random positive id, and a localized failure message built
 * from a WriteOffResponse.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;

/**
 * 收款匹配的公共方法
 */
public class CommonHelper {

    /**
     * 随机的正长整数，用作匹配明细的标识
     */
    public static Long getRandomLong() {
        // The upper bound is exclusive, so results run from 1 to Long.MAX_VALUE - 1 and are never
        // zero or negative.
        return ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
    }

    /**
     * 收款单匹配接口处理失败的提示
     * @param response 接口返回结果，可为空
     * @return 提示信息
     */
    public static String showCalMatchFailMsg(WriteOffResponse response) {
        if (response == null) {
            return ResManager.loadKDString("收款单匹配接口没有返回结果。", "CommonHelper_0", "mpscmm-mscommon-writeoff");
        }
        String message = response.getMessage();
        // The status stands in when the message is null or empty. For example, an empty message
        // with status "fail" puts "fail" in place of %s.
        if (message == null || message.isEmpty()) {
            message = response.getStatus();
        }
        return String.format(ResManager.loadKDString("收款单匹配失败：%s", "CommonHelper_1", "mpscmm-mscommon-writeoff"), message);
    }
}
