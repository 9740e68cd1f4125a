/*
 * Extends AbstractWriteOffExtPlugin and implements seven write-off extension interfaces, declaring
 * one write-off type id and one match rule id. Apart from those two id getters, every overridden
 * hook throws KDBizException with a message naming the method, so any stage that calls it fails at
 * once. With the proxies in this document, such a failure in a filter, SQL, strategy or generation
 * hook stops the remaining plugins for that hook.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

public class TestWriteOffPlugin extends AbstractWriteOffExtPlugin implements IWriteOffPlugin, IKdtxWfPlugin, IWfEndWriteBackPlugin, IWriteOffCheckPlugin, IFilterPlugin, IMatchPlugin, IKdtxUnWfPlugin {

    /**
     * 日志
     */
    public static final Log log = LogFactory.getLog(TestWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // CommonUtils.getIdSet puts the id into a set. It is the same id TestExceptionPlugin
        // reports, so both plugins declare the same write-off type.
        return CommonUtils.getIdSet(1647829421349938176L);
    }

    /**
     * 获取匹配规则Ids
     *
     * @return 规则Ids
     */
    @Override
    public Set<Long> getMachRuleIds() {
        // The only match rule id this plugin declares for IMatchPlugin.
        return CommonUtils.getIdSet(1738589698613433344L);
    }

    /**
     * 生成单据所需BOTP参数
     *
     * @param writeOffObjects
     * @return
     */
    @Override
    public Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        // Because this throws, WriteOffPluginProxy.botpParams never merges a map from this plugin.
        throw new KDBizException("call botpParams erro!");
    }

    /**
     * 生成单据后调用处理方案
     *
     * @param list
     * @param generateBills
     */
    @Override
    @Deprecated
    public void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills) {
        throw new KDBizException("call generateBillDeal erro!");
    }

    /**
     * 自动生成单据后插件方法
     *
     * @param generateBills 生成的业务单据
     */
    @Override
    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        // The exception is raised inside the afterWfAutoGenerate trace span, which
        // try-with-resources still closes.
        throw new KDBizException("call afterWfAutoGenerate erro!");
    }

    /**
     * 中间表生成之前的业务处理
     *
     * @param recordBill
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        throw new KDBizException("call beforeWfRecordGenerate erro!");
    }

    /**
     * 中间表生成之前的全部的批量处理,这种是对整体调整
     *
     * @param recordBills
     */
    @Override
    public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
        // The proxy calls this once per batch with the unwrapped record bills, so the whole batch
        // fails rather than a single record.
        throw new KDBizException("call beforeAllWfRecordGenerate erro!");
    }

    /**
     * 中间表策略确定后调用
     *
     * @param records
     */
    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        throw new KDBizException("call afterWfRecordStrategy erro!");
    }

    /**
     * 构建回写/反回写sql
     *
     * @param records
     * @return
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // A null return would be skipped by the proxy, but this exception stops SQL collection for
        // every later plugin.
        throw new KDBizException("call buildBackSql erro!");
    }

    /**
     * 查看核销日志
     *
     * @param logs
     */
    @Override
    public void viewWfLog(List<DynamicObject> logs) {
        // viewWfLog has no trace span in the proxy, so this error surfaces with no span around it.
        throw new KDBizException("call viewWfLog erro!");
    }

    /**
     * 获取KDTX插件参数
     *
     * @param recordMapping
     * @return
     */
    @Override
    public Map<String, Object> getKdtxWfPluginParam(List<Map<String, Object>> recordMapping) {
        throw new KDBizException("call getKdtxWfPluginParam erro!");
    }

    /**
     * KDTX事务
     *
     * @param records
     * @param param
     */
    @Override
    public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param) {
        // The parameters from getKdtxWfPluginParam are never produced, since that method throws as
        // well.
        throw new KDBizException("call kdtxWfPlugin erro!");
    }

    /**
     * 结束核销后调用结束方案
     *
     * @param DBRouteKey
     * @param records
     */
    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        // The exception propagates out of WfEndWriteBackPluginProxy.endWriteBack, which calls
        // plugins without catching.
        throw new KDBizException("call endWriteBack erro!");
    }

    /**
     * 核销校验
     *
     * @param recordBill
     * @return
     */
    @Override
    public boolean check(DynamicObject recordBill) {
        throw new KDBizException("call check erro!");
    }

    /**
     * 核销校验，除去异常情况获取true、false
     *
     * @param recordBill
     * @return
     */
    @Override
    public boolean checkWithoutException(DynamicObject recordBill) {
        // This override throws as well, so none of the three check methods ever returns a boolean.
        throw new KDBizException("call checkWithoutException erro!");
    }

    /**
     * 批量核销校验
     *
     * @param records
     * @return
     */
    @Override
    public boolean batchCheck(List<DynamicObject> records) {
        throw new KDBizException("call batchCheck erro!");
    }

    /**
     * 构建BOTP关联关系
     *
     * @param srcConfigObj
     * @param tgtConfigObj
     * @return
     */
    @Override
    public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        throw new KDBizException("call botpTrackRelation erro!");
    }

    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject) {
        // No match results are produced, because the match hooks throw like the rest.
        throw new KDBizException("call matchCondition erro!");
    }

    @Override
    public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> mainWfObjs) {
        throw new KDBizException("call batchSetMatchFilter erro!");
    }

    @Override
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
        // Neither a filter nor null is returned, whatever the value or target.
        throw new KDBizException("call getMatchFilter erro!");
    }

    @Override
    public void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
        // Filtering over the argument list fails before any element is looked at.
        throw new KDBizException("call filterCondition erro!");
    }

}
