/*
 * Holds, for one back-written bill, an entry-level detail and a list of automatically generated
 * bills. Each generated bill is described by an AutoGeneration holding its type name, primary key
 * and bill number. It also holds the delete flag, filter string and botp rule copied from a
 * BillBotpConfig by AutoGeneration.create.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;

/**
 * 销账反写单据对象
 *
 */
public class BackWriteOffDetail {
    /**
     * Null until setAutoList or the first addAutoBill call, so readers must handle null.
     */
    private List<AutoGeneration> autoList;
    private EntryBackWriteOffDetail detail;

    public List<AutoGeneration> getAutoList() {
        return autoList;
    }

    public void setAutoList(List<AutoGeneration> autoList) {
        this.autoList = autoList;
    }

    public void addAutoBill(AutoGeneration autoBill) {
        // The list is created lazily, and a list given to setAutoList is appended to directly.
        if (autoList == null) {
            autoList = new ArrayList<>();
        }
        autoList.add(autoBill);
    }

    public static class AutoGeneration {
        private String billType;
        private String billNo;
        private Long billId;
        private Boolean isDelete;
        private String filterString;
        private String botpRule;

        /**
         * 根据自动生成的单据及botp配置构建对象
         *
         * @param bill 自动生成的单据
         * @param botp botp配置
         * @return 自动生成单据信息
         */

        public static AutoGeneration create(DynamicObject bill, BillBotpConfig botp) {

            // Reads botp first, so a null config fails with NullPointerException before any object
            // is built.
            Boolean delete = botp.getDelete();
            String filterString = botp.getFilterString();
            String botpRule = botp.getBotpRule();
            AutoGeneration autoGeneration = new AutoGeneration();
            // 设置类型
            String name = bill.getDataEntityType().getName();
            // The primary key must be a Long; otherwise this cast throws ClassCastException.
            autoGeneration.setBillId((Long) bill.getPkValue());
            autoGeneration.setBillType(name);

            // 设置单据编号
            String billNo = ((BillEntityType) bill.getDataEntityType()).getBillNo();
            // The bill-number field name comes from the entity type, which must be a
            // BillEntityType for the cast above to succeed. Its value is then read from the bill
            // itself.
            autoGeneration.setBillNo(bill.getString(billNo));
            autoGeneration.setDelete(delete);
            // 设置过滤
            autoGeneration.setFilterString(filterString);
            // 设置botp的rule
            autoGeneration.setBotpRule(botpRule);
            return autoGeneration;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Boolean getDelete() {
            return isDelete;
        }

        public void setDelete(Boolean delete) {
            isDelete = delete;
        }

        public String getFilterString() {
            return filterString;
        }

        public void setFilterString(String filterString) {
            this.filterString = filterString;
        }

        public String getBotpRule() {
            return botpRule;
        }

        public void setBotpRule(String botpRule) {
            this.botpRule = botpRule;
        }
    }

    public EntryBackWriteOffDetail getDetail() {
        return detail;
    }

    public void setDetail(EntryBackWriteOffDetail detail) {
        this.detail = detail;
    }
}
