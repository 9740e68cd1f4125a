/*
 * Checks that a record with export declaration lines has an exchange cost within configured
 * bounds, when the tcetr parameter hhcbkz for its tax org says to control by relation. The mode
 * and both bounds are loaded once per instance, from the first record with declaration lines,
 * using its tax org and its first line's date. Every later record reuses them. Bounds come from
 * the supplementary-value table, filtered by code, class type, active status and a date range.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class CktsThreeBillWriteOffCheckPlugin implements IWriteOffCheckPlugin {

    public static final String NOCONTROL = "nocontrol"; //参数，不控制

    public static final String BYRELATION = "byrelation"; //参数，按关联关系控制

    public static final String BYPERIOD = "byperiod"; //参数，按期间控制

    private static final String TPO_TCVAT_ASSIST = "tpo_tcvat_assist"; //征退税辅助信息表

    // 缓存参数相关信息
    private boolean isInit = false;
    /**
     * These hold what init caches and keep their defaults until a record with declaration lines
     * arrives.
     */
    private Long org = null;
    private String hhcbkz = null;
    private BigDecimal hhcbsx = BigDecimal.ZERO;
    private BigDecimal hhcbxx = BigDecimal.ZERO;

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP);
    }

    @Override
    public boolean checkWithoutException(DynamicObject recordBill) {
        DynamicObjectCollection entry = recordBill.getDynamicObjectCollection("entry");
        Map<String, List<DynamicObject>> collect = entry.stream().collect(Collectors.groupingBy(line -> line.getString("billtype.id")));
        List<DynamicObject> exportListDetails = collect.getOrDefault("tdm_export_declaration", new ArrayList<>(0));
        // init must run first, since the comparison below reads the mode and bounds it loads.
        init(exportListDetails, recordBill);
        // 按关联关系控制时，换汇成本须在上下限之间
        if (exportListDetails.size() > 0 && BYRELATION.equals(hhcbkz)) {
            BigDecimal hhcb = recordBill.getBigDecimal("hhcb");
            // Both bounds are inclusive: with an upper bound of 7 and a lower bound of 6, a cost
            // of 7 passes and 7.01 fails.
            return hhcb.compareTo(hhcbsx) <= 0 && hhcb.compareTo(hhcbxx) >= 0;
        }
        return true;
    }

    private void init(List<DynamicObject> exportListDetails, DynamicObject recordBill) {
        // Once isInit is set nothing reloads, so later records with another tax org or date still
        // use the first values.
        if (!isInit) {
            // 无报关单时不读取参数
            if (exportListDetails.isEmpty()) {
                // Returning here leaves isInit false, so the next record with declaration lines
                // still triggers loading.
                return;
            }
            org = recordBill.getLong("taxorg_id");
            // 换汇成本控制参数
            hhcbkz = getZeroDeclareParameter("tcetr", "hhcbkz", org);
            // 报关单日期
            Date billdate = exportListDetails.get(0).getDate("billdate");
            // 换汇成本上限
            List<String> hhcbsx = queryAssistParams("hhcbsx", ResManager.loadKDString("换汇成本上限", "CktsThreeBillWriteOffCheckPlugin_0",
                    "mpscmm-mscommon-writeoff", new Object[0]), billdate);
            // 换汇成本下限
            List<String> hhcbxx = queryAssistParams("hhcbxx", ResManager.loadKDString("换汇成本下限", "CktsThreeBillWriteOffCheckPlugin_1",
                    "mpscmm-mscommon-writeoff", new Object[0]), billdate);
            // A missing upper or lower bound for the date throws before the control mode is
            // consulted.
            if (hhcbsx.size() <= 0 || hhcbxx.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("无法读取到换汇成本上下限参数。", "CktsThreeBillWriteOffCheckPlugin_4",
                        "mpscmm-mscommon-writeoff", new Object[0]));
            }
            // Only the first value of each list is used; the query sorts values ascending, so the
            // smallest matching value wins.
            this.hhcbsx = new BigDecimal(hhcbsx.get(0));
            this.hhcbxx = new BigDecimal(hhcbxx.get(0));
        }
        isInit = true;
    }

    /**
     * 根据补充参数编码,查询有效日期内的补充值
     * @param assistCode :补充参数编码
     * @param classtype :分类类型
     * @param billdate :单据日期
     * @return 补充值列表
     */
    public static List<String> queryAssistParams(String assistCode, String classtype, Date billdate) {
        List<String> list = new ArrayList<>();
        QFilter code = new QFilter("number", "=", assistCode).and("classtype", "=", classtype);
        QFilter fstatus1 = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter startdate = new QFilter("entryentity.startdate", "<=", billdate);
        // A row matches when its start date is on or before the bill date and its end date is on
        // or after it or empty.
        QFilter enddate = new QFilter("entryentity.enddate", ">=", billdate).or(QFilter.isNull("entryentity.enddate"));
        DynamicObjectCollection doc = QueryServiceHelper.query(TPO_TCVAT_ASSIST, "entryentity.fvalue1,entryentity.wherejson",
                new QFilter[]{code, fstatus1, startdate, enddate}, "entryentity.fvalue1 asc,entryentity.endDate DESC");
        for (DynamicObject d : doc) {
            String fvalue1 = d.getString("entryentity.fvalue1");
            list.add(fvalue1);
        }
        return list;
    }

    /**
     * 获取应用参数，应用编码为空时返回不控制
     */
    public static String getZeroDeclareParameter(String appNumber, String paramKey, long orgId) {
        String sysParams;
        // A null or empty application number yields the nocontrol mode without reading any
        // parameter.
        if (appNumber != null && appNumber.length() != 0) {
            Object sysParams1 = getAppParameter(appNumber, paramKey, orgId);
            sysParams = (String) sysParams1;
        } else {
            sysParams = "nocontrol";
        }
        return sysParams;
    }

    public static Object getAppParameter(String appNumber, String paramKey, long orgId) {
        // Resolves the application id from its number, then reads the parameter for that app and
        // org from the parameter cache.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
    }
}
