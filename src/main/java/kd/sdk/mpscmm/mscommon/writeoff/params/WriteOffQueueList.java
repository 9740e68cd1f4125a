/*
 * An ArrayList of IWriteOffQueue items that also carries a write-off execution type string. List
 * equality still compares only the elements, not that type.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;

/**
 * 核销队列列表集合
 */
public class WriteOffQueueList extends ArrayList<IWriteOffQueue> {

    private static final long serialVersionUID = 4491159175948786857L;
    /**
     * 核销执行类型
     */
    private String writeOffExecuteType;

    public String getWriteOffExecuteType() {
        return writeOffExecuteType;
    }

    public void setWriteOffExecuteType(String writeOffExecuteType) {
        this.writeOffExecuteType = writeOffExecuteType;
    }

}
