package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 反核销时需删除的自动生成单据参数（按核销类别、单据类型）
 */
public class AutoBilParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 自动生成单据的单据标识
     */
    private String billType;

    /**
     * 核销类别id
     */
    private Long wfTypeId;

    /**
     * 自动生成单据的id
     */
    private Set<Long> ids = new HashSet<>(16);

    public AutoBilParam() {
    }

    /**
     * The ids are copied into the field's own set, so later changes to the caller's set do not
     * show here; null leaves the set empty.
     */
    public AutoBilParam(String billType, Long wfTypeId, Set<Long> ids) {
        this.billType = billType;
        this.wfTypeId = wfTypeId;
        if (ids != null) {
            this.ids.addAll(ids);
        }
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    public Set<Long> getIds() {
        return ids;
    }

    /**
     * Unlike the constructor, this setter keeps the caller's set object itself.
     */
    public void setIds(Set<Long> ids) {
        this.ids = ids;
    }
}
