/*
 * Loads one participant's bills for manual or manual-auto write-off and turns each matching row
 * into a write-off object. build sets the configs, the data source and a fresh snapshot context.
 * setFilter and setCurMainFieldValueMap supply the page conditions and the typed amounts.
 * initWriteOffObject then queries the bills, loads their snapshots, builds the objects, applies
 * the typed amounts, and keeps only rows that pass the zero and high-condition checks. The
 * initialized flag makes that load run once, so groups sharing this instance reuse one set of
 * objects.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 手工核销分组：手工（自动）核销页面上一个参与方的数据
 * <p/>
 * 按页面条件（选中行或过滤条件）查询参与方单据，构建核销对象
 */
public class WriteOffManualGroup extends WriteOffBillGroup {

    private static final Log log = LogFactory.getLog(WriteOffManualGroup.class);

    /**
     * 核销方案
     */
    private SchemeConfig schemeConfig;

    /**
     * 单据数据服务
     */
    private BillDataSource billDataSource;

    /**
     * 核销快照（查询到的单据被其它未完成核销占用的数量）
     */
    private WFSnapshotContext snapshotContext;

    /**
     * 页面条件
     */
    private final List<IWFFilter> filter = new ArrayList<>(16);

    /**
     * 最大处理单据量
     */
    private Integer maxHandleBillSize;

    /**
     * 页面录入的本次核销数，key：核销对象主键
     */
    private Map<Object, BigDecimal> curMainFieldValueMap;

    /**
     * 核销对象是否已初始化
     */
    private boolean initialized = false;

    /**
     * Private so instances come only from build, which also creates the snapshot context that
     * initWriteOffObject relies on.
     */
    private WriteOffManualGroup() {
    }

    public static WriteOffManualGroup build(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
        SchemeConfig schemeConfig, BillDataSource billDataSource) {
        WriteOffManualGroup group = new WriteOffManualGroup();
        group.setTypeConfig(typeConfig);
        group.setBillTypeConfig(billConfig);
        group.schemeConfig = schemeConfig;
        group.billDataSource = billDataSource;
        group.snapshotContext = new WFSnapshotContext(typeConfig);
        return group;
    }

    /**
     * 设置页面条件
     *
     * @param filter            页面条件
     * @param maxHandleBillSize 最大处理单据量
     */
    public void setFilter(List<? extends IWFFilter> filter, Integer maxHandleBillSize) {
        // Clears first, so a repeated call replaces the earlier conditions instead of adding to
        // them. A null maxHandleBillSize means no size limit is checked.
        this.filter.clear();
        this.filter.addAll(filter);
        this.maxHandleBillSize = maxHandleBillSize;
    }

    public List<IWFFilter> getFilter() {
        return filter;
    }

    public Map<Object, BigDecimal> getCurMainFieldValueMap() {
        return curMainFieldValueMap;
    }

    public void setCurMainFieldValueMap(Map<Object, BigDecimal> curMainFieldValueMap) {
        this.curMainFieldValueMap = curMainFieldValueMap;
    }

    /**
     * 按页面条件查询单据并构建核销对象（仅初始化一次，多次核销分组共用同一批核销对象）
     *
     * @param isSingle 是否单边核销，单边核销时允许无核销对象
     */
    public void initWriteOffObject(boolean isSingle) {
        if (this.initialized) {
            return;
        }
        // The flag is set before the query, so if the query or a later check throws, a second call
        // returns at once without loading anything.
        this.initialized = true;
        WriteOffTypeConfig typeConfig = getTypeConfig();
        WriteOffBillConfig billConfig = getBillTypeConfig();
        String billType = billConfig.getBillType();

        // 页面条件 + 核销类别单据条件
        List<QFilter> filters = new ArrayList<>(8);
        // All page conditions are merged into one QFilter and then combined with the bill config's
        // own filters.
        filters.add(IWFFilter.toSingleQFilter(this.filter));
        filters.addAll(billConfig.getFilters());
        DynamicObjectCollection rows = this.billDataSource.queryBillData(billType, billConfig.getMainFieldEntry(),
            filters.toArray(new QFilter[0]));
        // The limit is checked against the queried rows, not distinct bills. For example, 120
        // entry rows against a limit of 100 throws even if those rows come from fewer bills.
        if (this.maxHandleBillSize != null && rows.size() > this.maxHandleBillSize) {
            throw new KDBizException(EngineLang.overCurMaxHandleBillSize(rows.size(), this.maxHandleBillSize));
        }

        // 加载单据的核销快照
        Set<Object> billIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            billIds.add(row.get("id"));
        }
        if (!billIds.isEmpty()) {
            this.snapshotContext.loadSnapShootMap(new ArrayList<>(billIds), billType);
        }

        String wfCalcFieldIdName = billConfig.getWfCalcFieldIdName();
        List<WriteOffObject> writeOffObjects = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            WriteOffObject writeOffObject =
                WriteOffGroupHelper.buildWriteOffObject(typeConfig, billConfig, row, this.snapshotContext);
            // 页面录入了本次核销数时，按录入值核销
            if (this.curMainFieldValueMap != null) {
                // Typed amounts are looked up by the value of the bill config's calc-field id, so
                // the map keys must be values of that field.
                BigDecimal curWfValue = this.curMainFieldValueMap.get(row.get(wfCalcFieldIdName));
                if (curWfValue != null) {
                    // The typed value is set before the checks below, so those checks run on the
                    // object after it has the typed amount.
                    WriteOffObjectManager.setManualInitLogicWriteOffNumber(writeOffObject.getWriteOffObjectBase(), curWfValue);
                }
            }
            // Rows with a zero current amount, a zero write-off number, or a failed high condition
            // are skipped here rather than kept for filter to remove later.
            if (writeOffObject.isCurWriteOffZero() || writeOffObject.isWfNumZero()
                || !billConfig.checkHighCondtion(writeOffObject)) {
                continue;
            }
            writeOffObjects.add(writeOffObject);
        }
        log.info(String.format("核销方案【%s】单据【%s】手工核销对象%s个。", this.schemeConfig.getName(), billType,
            writeOffObjects.size()));

        // An empty result is an error only for two-sided write-off; single-sided write-off accepts
        // a participant with no objects.
        if (writeOffObjects.isEmpty() && !isSingle) {
            // 第一个参与核销的（非自动生成）单据为主方
            boolean isMain = billConfig.getBillAlias().equals(typeConfig.getNoAutoBillConfigs().get(0).getBillAlias());
            throw new KDBizException(isMain ? EngineLang.mainBillNotExist() : EngineLang.assistBillNotExist());
        }
        // Objects are appended to the inherited list only after every check has passed, so a
        // thrown error leaves the list unchanged.
        this.addWriteOffObjects(writeOffObjects);
    }
}
