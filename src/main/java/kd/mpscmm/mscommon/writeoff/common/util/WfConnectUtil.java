/*
 * Concatenates its arguments in order; a null argument appears as "null", and no arguments give an
 * empty string.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

/**
 * 字符串拼接工具类
 */
public class WfConnectUtil {

    /**
     * 依次拼接字符串
     *
     * @param strs 字符串
     * @return 拼接结果
     */
    public static String strConnect(String... strs) {
        StringBuilder builder = new StringBuilder();
        for (String str : strs) {
            builder.append(str);
        }
        return builder.toString();
    }
}
