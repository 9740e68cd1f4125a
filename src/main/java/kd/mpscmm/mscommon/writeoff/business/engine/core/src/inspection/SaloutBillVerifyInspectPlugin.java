/*
 * Checks sales outbound bill entries against their write-off records and reports each entry whose
 * verified quantity disagrees with what the records add up to. The framework first sees the two id
 * fields requested in onPreparePropertys, then passes rows to exeInspectUnitExtPlugin, which
 * collects bill and entry ids and hands them to check. check loads each entry's current quantities
 * and left-joins them to per-entry record totals built by buildSalWfRecordDataSet. It then turns
 * each mismatching row into an error through getExpMsg, while repair stays with the base class.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.inspection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.FixLogInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * @Desc 销售出库数据巡检修复插件
 */
public class SaloutBillVerifyInspectPlugin extends AbstractDmfPlugin {

    private static final long serialVersionUID = -6250134934540836083L;

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // exeInspectUnitExtPlugin reads exactly these two fields from each incoming row.
        Collections.addAll(e.getFieldKeys(), "id", "billentry.id");

        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        // The option info may be absent, in which case only the field keys are set.
        if (inspectOptionInfo != null) {
            //设置巡检的当前插件的Entity业务数据类型
            inspectOptionInfo.setBizDataType(1);
        }
    }

    /**
     * Ids go into sets, so an entry that arrives on several rows is checked once; all comparison
     * is left to check.
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        // 核销表中主键id集合
        Set<Long> billIds = new HashSet<>(16);
        // 核销表中分录id集合
        Set<Long> billentryIds = new HashSet<>(16);
        // 检查
        while (args.hasNext()) {
            Row billIEntrynfo = args.next();
            // 标准单据主键信息
            Long billid = billIEntrynfo.getLong("id");
            // 标准单据分录id
            Long billentryid = billIEntrynfo.getLong("billentry.id");
            billIds.add(billid);
            billentryIds.add(billentryid);
        }
        return this.check(billIds, billentryIds);
    }

    /**
     * 巡检入口
     *
     * @param billIds 核销表中主键id集合
     * @param entryIds 核销表中分录id集合
     * @return 异常信息集合
     */
    private List<OperateErrorInfo> check(Set<Long> billIds, Set<Long> entryIds) {
        // 标准单据类型
        String billentity = "im_saloutbill";
        // 标准单据数据集
        DataSet billInfos = buildBillDataSet(entryIds, billentity);
        // 核销记果数据集
        DataSet recordInfos = buildSalWfRecordDataSet(billIds, entryIds);
        // 实际参与计算的数据集
        DataSet resultDataSet = billInfos.leftJoin(recordInfos).on("billentry.id", "billentryid")
            .select(billInfos.getRowMeta().getFieldNames(),
                new String[] {"verifyqty", "verifybaseqty"}).finish();
        // 筛选非正常的数据
        resultDataSet = resultDataSet.filter("billverifyqty <> verifyqty");

        // The left join keeps every bill entry even when no record exists for it, so such a row
        // carries a null verifyqty; only the counted quantities are compared, and the base
        // quantities appear only in the messages.
        List<OperateErrorInfo> erroInfos = new ArrayList<>(16);
        // Example of a mismatch: an entry showing 10 verified while its records sum to 8 gets the
        // second message, naming both pairs of quantities.
        for (Row row : resultDataSet) {
            BigDecimal wfQty = row.getBigDecimal("billverifyqty");
            BigDecimal verifyqty = row.getBigDecimal("verifyqty");
            String erroInfo = null;
            // A null verifyqty means no record was summed for this entry: billverifyqty 0 is
            // treated as consistent and skipped, but billverifyqty 5 is reported.
            if (verifyqty == null) {
                // 找不到对应核销记果，并且 单据上的累计核销数不为0时认为数据异常
                if (BigDecimal.ZERO.compareTo(wfQty) == 0) {
                    // 如果核销记果为null,并且累计核销数为0，这里认为数据正常 跳过继续
                    continue;
                }
                erroInfo = ResManager.loadKDString(
                    "第{0}行分录的“已核销数量”为{1}、“已核销基本数量”为{2}，系统没有查询到对应核销记录。",
                    "MSCOMMON-B-615844",
                    "mpscmm-mscommon-writeoff",
                    new Object[] {row.get("seq"), row.get("billverifyqty"), row.get("billverifybaseqty"),
                        row.get("verifyqty"),
                        row.get("verifybaseqty")});
            } else {
                // 累计核销数<>核销记果上的核销数
                erroInfo = ResManager.loadKDString(
                    "第{0}行“已核销数量”为{1}、“已核销基本数量”为{2}，核销记录对应“核销数量”为{3}、“核销基本数量”为{4}。",
                    "MSCOMMON-B-355307",
                    "mpscmm-mscommon-writeoff",
                    new Object[] {row.get("seq"), row.get("billverifyqty"), row.get("billverifybaseqty"),
                        row.get("verifyqty"),
                        row.get("verifybaseqty")});
            }
            // 添加异常信息
            erroInfos.add(getExpMsg(this.getClass().getSimpleName(), erroInfo, row.get("id"),
                row.get("billentry.id"), row.getString("billno")));
        }
        // Empty when every entry matches its records.
        return erroInfos;
    }

    /**
     * 取出核销单据相关信息
     *
     * @param entryIds 核销表中分录id集合
     * @param billentity 标准单据类型
     * @return 单据数据集
     */
    private DataSet buildBillDataSet(Set<Long> entryIds, String billentity) {
        // Filters by entry id only, so every entry passed to the inspection is loaded; seq, billno
        // and the verified quantities get aliases so check can read them by name after the join.
        return QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryBillData", billentity,
            "id,billno,billentry.id, billentry.seq as seq, "
                // 当前已核销数量
                + "billentry.verifyqty as billverifyqty, "
                // 当前已核销基本单位数量
                + "billentry.verifybaseqty as billverifybaseqty, "
                // 当前未核销数量
                + "billentry.unverifyqty as billunverifyqty, "
                // 当前未核销基本单位数量
                + "billentry.unverifybaseqty as billunverifybaseqty",
            new QFilter("billentry.id", "in",
                entryIds).toArray(),
            null);
    }

    /**
     * 构建核销记果
     *
     * @param billIds 核销表中主键id集合
     * @param entryIds 核销表中分录id集合
     * @return 按分录汇总的核销记录数据集
     */
    private DataSet buildSalWfRecordDataSet(Set<Long> billIds, Set<Long> entryIds) {
        // Record quantities come from two places: the record header, keyed by billentryid and
        // billid, and the record's entry rows, keyed by e_billentryid and e_billid; both queries
        // alias to the same four columns so they can be unioned.
        String recordEntity = "cal_salwfrecord";
        String billIdKey = "billid";
        String entryIdKey = "billentryid";
        // 核销记果数据
        DataSet recordInfos =
            QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryRecordData",
                recordEntity,
                "id as wfrecordid, billentryid as entryid, verifyqty as verifyqty, verifybaseqty as verifybaseqty",
                new QFilter(entryIdKey, "in",
                    entryIds)
                        .and(billIdKey, "in", billIds)
                        .toArray(),
                null);

        // 子单据核销记果
        DataSet subRecordInfos =
            QueryServiceHelper.queryDataSet("WriteOffDataFixForm.querySubRecordData",
                recordEntity,
                "id as wfrecordid, entry.e_billentryid as entryid , entry.e_verifyqty as verifyqty, entry.e_verifybaseqty as verifybaseqty",
                new QFilter("entry.e_billentryid", "in",
                    entryIds)
                        .and("entry.e_billid", "in", billIds)
                        .toArray(),
                null);
        // Union then grouping by entry id sums both sources, e.g. a header quantity 5 and an
        // entry-row quantity 3 for the same entry give one row with verifyqty 8, renamed to
        // billentryid to match the join key used in check.
        recordInfos = recordInfos.union(subRecordInfos);
        return recordInfos.groupBy(new String[] {"entryid"}).sum("verifyqty").sum("verifybaseqty")
            .finish()
            .select("entryid as billentryid, verifyqty, verifybaseqty");
    }

    @Override
    public List<FixLogInfo> fixMainDataSet(DataSet args) {
        // Keeps the base class repair and returns its log list unchanged.
        List<FixLogInfo> fixLogInfos = super.fixMainDataSet(args);

        return fixLogInfos;
    }
}
