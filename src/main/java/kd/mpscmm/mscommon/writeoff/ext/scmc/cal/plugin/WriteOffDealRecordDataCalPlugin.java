/*
 * Sets verifydate on each write-off record, before generation, for the purchase, sales, red-flush
 * and outsourcing types it lists. After the parent loads the source rows, dealWriteDate loads the
 * initialization row of each organization that has finished initialization. For each record it
 * then takes the later of the two bills' bookdate and the record's createtime, moved into the
 * organization's current period when needed. initOrgInfo must run before getCreateDate reads
 * orgInitInfoMap.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 评估已执行记录数据
 */
public class WriteOffDealRecordDataCalPlugin extends WriteOffDealRecordCommomCalPlugin {



    /**
     * Maps an organization id to its initialization row, which holds org and the current period's
     * begin and end dates. Only organizations with isfinishinit true are present.
     */
    private Map<Long,DynamicObject> orgInitInfoMap;

    public WriteOffDealRecordDataCalPlugin() {
        this.orgInitInfoMap = new HashMap<>(16);
    }


    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR,WriteOffTypeIdConst.HXLB_SALE,
                WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PURRECEIVE,WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PRODUCT_OM,WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED,
                WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH,WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH,WriteOffTypeIdConst.HXLB_SIMPLE_OM,WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
    }

    @Override
    public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
        // 调用父类初始化方法
        super.beforeAllWfRecordGenerate(recordBills);
        // 无主单类型时直接跳过
        if (mainBillType == null) {
            return;
        }
        // 处理核销记录的核算日期
        dealWriteDate(recordBills);
    }

    /**
     * 处理核算的作业日期
     * @param recordBills 评估和执行生成的记录
     */
    private void dealWriteDate(List<DynamicObject> recordBills) {

        initOrgInfo(recordBills);
        for (DynamicObject recordBill : recordBills) {
            Long mainBillEntryId = recordBill.getLong("billentryid");
            Long assistBillEntryId = recordBill.getDynamicObjectCollection("entry").get(0).getLong("e_billentryid");
            // Both rows must have been loaded by the parent query under these entry ids, because
            // getBookDate reads bookdate from each.
            DynamicObject mainBillDym = mainBillDymMap.get(mainBillEntryId);
            DynamicObject assistBillDym = assistBillDymMap.get(assistBillEntryId);
            // 两个单据中取业务日期最大者
            Date bookdate = getBookDate(mainBillDym, assistBillDym);
            Date createDate = getCreateDate(recordBill);
            // 在业务日期和创建时间中取一个最大的日期。
            Date maxDate = bookdate.after(createDate) ? bookdate : createDate;
            recordBill.set("verifydate",maxDate);
        }

    }

    /**
     * 两个单据中取业务日期最大者
     */
    private Date getBookDate(DynamicObject mainBillDym, DynamicObject assistBillDym) {
        Date mainBillBookdate = mainBillDym.getDate("bookdate");
        Date assistBillBookdate = assistBillDym.getDate("bookdate");
        // On equal dates, the assist bill's date is returned.
        return mainBillBookdate.after(assistBillBookdate) ? mainBillBookdate : assistBillBookdate;
    }


    /**
     * 获取核销记录对应的创建时间，超出组织当前期间时取当前期间起始日期
     */
    private Date getCreateDate(DynamicObject recordBill) {
        Date createTime = recordBill.getDate("createtime");
        Long orgId = recordBill.getDynamicObject("org").getLong("id");
        DynamicObject initObj = orgInitInfoMap.get(orgId);
        if (initObj == null) {
            // 未完成初始化时无需调整，直接取创建时间
            return createTime;
        }
        // Suppose the period runs from the 1st to the 31st and createtime is the 5th of the next
        // month. That is after the end date, so the 1st is returned.
        Date startDate = initObj.getDate("curperiod.begindate");
        Date endDate = initObj.getDate("curperiod.enddate");
        // A null bound skips the check on that side.
        if ((startDate != null && createTime.before(startDate)) ||
                (endDate != null && createTime.after(endDate))) {
            // 创建时间不在当前期间内时，使用当前期间的起始日期
            return startDate;
        }
        return createTime;
    }

    /**
     * 初始化组织相关数据
     * @param recordBills 核销记录
     */
    private void initOrgInfo(List<DynamicObject> recordBills) {
        Set<Long> orgIds = new HashSet<>(16);
        // 过滤出组织信息
        for (DynamicObject recordBill : recordBills) {
            Long orgId = recordBill.getDynamicObject("org").getLong("id");
            orgIds.add(orgId);
        }
        String initEntityNum;
        // The first record's entity type decides for all records, so the list must not be empty.
        // It is not empty here, because mainBillType is only set when init saw a record.
        String recordEntityNum = recordBills.get(0).getDataEntityType().getName();
        if ("cal_purwfrecord".equals(recordEntityNum)) {
            initEntityNum = "ap_init";
        } else {
            // 其他核销记录用应收初始化
            initEntityNum = "ar_init";
        }
        QFilter q = new QFilter("org","in",orgIds);
        q.and("isfinishinit","=",Boolean.TRUE);
        DynamicObjectCollection initObjs = QueryServiceHelper.query(initEntityNum,"org,curperiod.begindate,curperiod.enddate",q.toArray());
        for (DynamicObject initObj : initObjs) {
            // A flat query returns org as its id value, so it can be read with getLong.
            orgInitInfoMap.put(initObj.getLong("org"),initObj);
        }
    }
}
