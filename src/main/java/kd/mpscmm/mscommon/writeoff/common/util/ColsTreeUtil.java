/*
 * Turns whatever a closed field-tree page returns into a JSON array of selected nodes: arrays pass
 * through, strings are parsed, and other objects are serialized first.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 字段树选择页面的工具类
 */
public class ColsTreeUtil {

    /**
     * 解析字段树页面返回的选中节点
     *
     * @param e 字段树页面关闭回调事件
     * @return 选中的节点（每个节点含 id、text），取消选择时返回 null
     */
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return null;
        }
        if (returnData instanceof JSONArray) {
            return (JSONArray) returnData;
        }
        // Other objects are written out as JSON text first, so both cases share one parse path.
        String returnText = returnData instanceof String ? (String) returnData : JSON.toJSONString(returnData);
        return JSON.parseArray(returnText);
    }
}
