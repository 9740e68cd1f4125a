/*
 * Keeps a sales contract's accumulated received amount in step with receipt matching on sales
 * orders. getContractId finds the contract behind a write-off record entry by loading its sales
 * order and the matching row. bulidOrderBackSql then queues a parameterized update for that
 * contract id, which adds or subtracts the matched amount, in a shared map from SQL to parameters.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 销售订单收款匹配回写销售合同
 */
public class SalOrderWriteOffHelper {

    /** 订单匹配收款后，累加到销售合同的累计收款金额（表、列按合同的累计收款金额字段 sumreceivedamount） */
    private static final String ADD_SQL = "update t_conm_salcontract set fsumreceivedamount = fsumreceivedamount + ? where fid = ?";
    /**
     * Counterpart of ADD_SQL for undoing a match, with the parameters in the same order: amount
     * first, then contract id.
     */
    private static final String SUBTRACT_SQL = "update t_conm_salcontract set fsumreceivedamount = fsumreceivedamount - ? where fid = ?";

    /**
     * 构建回写销售合同累计收款金额的sql
     * @param conbillid 销售合同id
     * @param amount 本次匹配金额
     * @param type add：匹配时累加；subtract：取消匹配时扣减
     * @param sqlLists sql -> 参数列表
     * @return 追加后的sqlLists
     */
    public static Map<String, List<Object[]>> bulidOrderBackSql(Long conbillid, BigDecimal amount, String type,
            Map<String, List<Object[]>> sqlLists) {
        // A null contract, a null amount or a zero amount queues nothing, and the map is returned
        // as given.
        if (conbillid == null || amount == null || amount.signum() == 0) {
            return sqlLists;
        }
        // Any type other than "subtract", compared ignoring case and including null, takes the
        // adding statement.
        String sql = "subtract".equalsIgnoreCase(type) ? SUBTRACT_SQL : ADD_SQL;
        // Rows for the same statement share one list. Two adds of 100 and 50 to contract 9 give
        // the rows [100, 9] and [50, 9] under ADD_SQL.
        sqlLists.computeIfAbsent(sql, k -> new ArrayList<>(16)).add(new Object[]{amount, conbillid});
        return sqlLists;
    }

    /**
     * 核销记录分录(billid、billentryid)所在销售订单行的销售合同id
     * @param recordEntry 核销记录分录
     * @return 订单行的合同id，无合同id时取源单为销售合同的源单id；都没有时返回null
     */
    public static Long getContractId(DynamicObject recordEntry) {
        // The whole order is loaded just to find one row, and a missing order yields null.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(recordEntry.getLong("billid"), "sm_salorder");
        if (order == null) {
            return null;
        }
        DynamicObject orderEntry = order.getDynamicObjectCollection("billentry").stream()
                .filter(row -> row.getLong("id") == recordEntry.getLong("billentryid")).findFirst().orElse(null);
        if (orderEntry == null) {
            return null;
        }
        long conbillid = orderEntry.getLong("conbillid");
        // An order row with no contract id, such as 0, falls back to srcbillid only when the row
        // came from "conm_salcontract".
        if (conbillid <= 0 && "conm_salcontract".equals(orderEntry.getString("srcbillentity"))) {
            conbillid = orderEntry.getLong("srcbillid");
        }
        // A value that is not positive becomes null, which bulidOrderBackSql then skips.
        return conbillid > 0 ? conbillid : null;
    }
}
