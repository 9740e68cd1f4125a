/*
 * Builds the write-off framework's default plugin lists, one for each extension-point interface.
 * Each list comes from handing an array of newly constructed plugin objects to
 * CommonUtils.getPlugins. Each interface also gets a method that builds a PluginProxy with its own
 * identifier string. getPrepareKeyPlugins joins six of these lists into one list of the shared
 * base type, in a fixed order: match, filter, strategy, check, write-off and kdtx flow. The
 * flow-end write-back and main-field lists are not part of that combined list and are reached only
 * through their own getters. Nothing is stored between calls, so every getter builds new plugin
 * objects each time it runs.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.BusRedBlueVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FiBOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutWfRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.MateralWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmReturnWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffGeneratePlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmFlowBillExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmReturnMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmSupplierMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmWfExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffDealSwapplCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RedBlueBeforeWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackMainBillPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteOffDealRecordDataCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.material.WriteOffDealCalMaterialPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsTeExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteBackPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.HxResultFormplugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.IncomeAndExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MatchRulePlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatInInvoiceWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatInVoucherWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;

/**
 * 标准独立标准插件工厂创建类
 *
 */
public class DefaultStandardPluginFactory {

    /**
     * 汇总匹配、过滤、策略、校验、核销及kdtx流程插件
     */
    public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(String wfmode) {
        // The capacity of 16 is only a starting size, and the list grows past it as needed. The
        // six arrays passed to getPlugins hold 44 objects in total: 7 match, 0 filter, 5 strategy,
        // 5 check, 20 write-off and 7 kdtx.
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        // addAll keeps each list's internal order, so this sequence of calls fixes where every
        // plugin sits in the result. Code that walks the combined list meets match plugins first
        // and kdtx plugins last.
        plugins.addAll(DefaultStandardPluginFactory.getMatchPlugin());
        plugins.addAll(DefaultStandardPluginFactory.getFilterPlugin());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffStartegyPlugin());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffCheckPlugin());
        // Only the write-off stage receives wfmode. It is forwarded to the constructors of
        // ArRevVerifyWriteOffPlugin and BusRedBlueVerifyWriteOffPlugin and to no other plugin.
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffPlugin(wfmode));
        // getKDTXWfPlugin constructs its own BusRedBlueVerifyWriteOffPlugin with null as the mode.
        // That object is separate from the one the write-off stage built with wfmode.
        plugins.addAll(DefaultStandardPluginFactory.getKDTXWfPlugin());

        return plugins;
    }

    /**
     * 核销匹配服务插件
     */
    public static List<IMatchPlugin> getMatchPlugin() {
        // ArOriginalWFRecordWriteOffPlugin and FinArSaloutWfRecordWriteOffPlugin are constructed
        // again in getWriteOffPlugin. Those classes therefore serve both the match and the
        // write-off interfaces, through separate objects. The blank line inside the array only
        // groups entries; all seven are passed as one array.
        return CommonUtils.getPlugins(new IMatchPlugin[]{
            new FiBOTPLinkMatcherNewPlugin(),//应收单核销记录核销匹配
            new ArOriginalWFRecordWriteOffPlugin(),//应收原单核销匹配
            new BOTPLinkMatcherNewPlugin(),//核销记录核销匹配
            new FinArSaloutWfRecordWriteOffPlugin(), //销售出库单核销记录核销匹配

            new MatchRulePlugin(),  // 根据规则匹配核销数据
            new PurOmReturnMatchPlugin(), //零售退货核销方案匹配
            new PurOmSupplierMatchPlugin()
        });
    }

    /**
     * 获取核销匹配服务插件的代理类
     */
    public static PluginProxy<IMatchPlugin> getMatchPluginProxy(IMatchPlugin defaultPlugin) {
        // Wraps the supplied default plugin in a PluginProxy typed to IMatchPlugin under the
        // identifier SCMC_WRITEOFF_MATCH. Each proxy method in this class passes a different
        // identifier string.
        return PluginProxy.create(defaultPlugin, IMatchPlugin.class, "SCMC_WRITEOFF_MATCH");
    }

    /**
     * 核销匹配过滤服务插件
     */
    public static List<IFilterPlugin> getFilterPlugin() {
        // The array is empty, so the filter stage adds only what getPlugins returns for zero
        // inputs. Filter plugins are registered by constructing them inside these braces.
        return CommonUtils.getPlugins(new IFilterPlugin[]{
        });
    }

    /**
     * 获取核销匹配过滤服务插件的代理类
     */
    public static PluginProxy<IFilterPlugin> getFilterPluginProxy(IFilterPlugin defaultPlugin) {
        // Same pattern as the match proxy, with the filter interface and the identifier
        // SCMC_WRITEOFF_FILTER.
        return PluginProxy.create(defaultPlugin, IFilterPlugin.class, "SCMC_WRITEOFF_FILTER");
    }

    /**
     * 核销策略服务插件
     */
    public static List<IWriteOffStrategyPlugin> getWriteOffStartegyPlugin() {
        // The two tax-check strategies come first, then the logistics strategy and the two retail
        // strategies. getPrepareKeyPlugins receives this array order unchanged.
        return CommonUtils.getPlugins(new IWriteOffStrategyPlugin[]{
            new CktsScqyWriteOffStrategy(),//是否税核
            new CktsThreeBillWriteOffStrategy(),//是否税核
            new MateralWriteOffStrategy(),//是否物流核销
            new PurOmWriteOffStrategy(),//零售出库核销
            new PurOmReturnWriteOffStrategy()//零售退货核销
        });
    }

    /**
     * 获取核销策略服务插件的代理类
     */
    public static PluginProxy<IWriteOffStrategyPlugin> getWriteOffStartegyPluginProxy() {
        // Unlike the match, filter, check, write-off and flow-end proxies, this call passes no
        // default plugin, only the interface type and its identifier. The kdtx and main-field
        // proxies use the same two-argument form.
        return PluginProxy.create(IWriteOffStrategyPlugin.class, "SCMC_WRITEOFF_STRATEGY_PLUGIN");
    }

    /**
     * 校验核销记录服务插件
     */
    public static List<IWriteOffCheckPlugin> getWriteOffCheckPlugin() {
        // SalContractWriteOffPlugin and SalOrderWriteOffPlugin implement both the check and the
        // write-off interfaces. This list builds its own objects of those classes, apart from the
        // ones in getWriteOffPlugin.
        return CommonUtils.getPlugins(new IWriteOffCheckPlugin[]{
            new CktsScqyWriteOffCheckPlugin(), //已税核稽核校验
            new CktsThreeBillWriteOffCheckPlugin(), //差异凭证/发票单据校验核销校验
            new SalContractWriteOffPlugin(),//销售合同核销
            new SalOrderWriteOffPlugin(), //销售订单核销
            new KITWriteOffCheckPlugin() //套件核销校验
        });
    }

    /**
     * 获取校验核销记录服务插件的代理类
     */
    public static PluginProxy<IWriteOffCheckPlugin> getWriteOffCheckPluginProxy(IWriteOffCheckPlugin defaultPlugin) {
        // Takes the default check plugin from the caller and registers it under
        // SCMC_WRITEOFF_CHECK.
        return PluginProxy.create(defaultPlugin, IWriteOffCheckPlugin.class, "SCMC_WRITEOFF_CHECK");
    }

    /**
     * 核销通用服务插件
     */
    public static List<IWriteOffPlugin> getWriteOffPlugin(String wfMode) {
        // Of the 20 constructors here, only those of ArRevVerifyWriteOffPlugin and
        // BusRedBlueVerifyWriteOffPlugin take wfMode; the rest take no arguments. A null or
        // unexpected mode reaches those two objects as given, because this method does not check
        // it.
        return CommonUtils.getPlugins(new IWriteOffPlugin[]{
            new AgencyWFPlugin(), //采购代销流程核销记录处理
            new ArOriginalWFRecordWriteOffPlugin(),//应收原单流程核销记录核销
            new ArRevVerifyWriteOffPlugin(wfMode),//应收流程核销
            new BusRedBlueVerifyWriteOffPlugin(wfMode), //业务红蓝单核销
            new CktsThreeBillWriteOffPlugin(),//差异凭证/发票单据承额度核销
            new FinArSaloutWfRecordWriteOffPlugin(),// 销售出库单流程核销记录核销
            new HxResultFormplugin(), //核销结果
            new KITWriteOffGeneratePlugin(), //套件核销（成套）
            new PurWriteOffInvokeCalPlugin(), //采购核销额度调用
            new ReturnAgencyWFPlugin(), //销售代销流程核销
            new SalContractWriteOffPlugin(),//合同核销记录流程核销
            new SaleWriteOffInvokeCalPlugin(),//销售额度调用
            new SalOrderWriteOffPlugin(),//订单核销记录流程核销
            new TcvatWfWriteOffPlugin(), //进项税额转出流程核销
            new WriteOffDealCalMaterialPlugin(), // 核销记录处理物流核销标识
            new WriteOffDealRecordDataCalPlugin(), //核销记录处理
            new PurWriteOffDealSwapplCalPlugin(),
            new RedBlueBeforeWriteOffPlugin(),
            new PurOmWfExtPlugin(),//零售核销记录流程前处理
            new PurOmFlowBillExtPlugin() //零售单据流向核销前处理
        });
    }

    /**
     * 获取核销通用服务插件的代理类
     */
    public static PluginProxy<IWriteOffPlugin> getWriteOffPluginProxy(IWriteOffPlugin defaultPlugin) {
        // Wraps the caller's default write-off plugin under SCMC_WRITEOFF_COMMON_PLUGIN, in the
        // same way as the other proxies that take a default plugin.
        return PluginProxy.create(defaultPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
    }

    /**
     * kdtx流程插件
     */
    public static List<IKdtxWfPlugin> getKDTXWfPlugin() {
        // This getter has no wfMode parameter, so its last entry, a
        // BusRedBlueVerifyWriteOffPlugin, is constructed with null. The other six write-back
        // plugins take no arguments.
        return CommonUtils.getPlugins(new IKdtxWfPlugin[]{
            new MdcOmCmpWriteBackBillByPlugin(),//领料申请单
            new MdcOminWriteBackBillByPlugin(),//物品出库单
            new RevcfRedWriteBackBillByPlugin(),//红字收票单
            new SctmWriteBackBillByPlugin(),//产品入库单
            new WriteBackBillByPlugin(), //核销记录
            new WriteBackMainBillPlugin(),//核销详情
            new BusRedBlueVerifyWriteOffPlugin(null) //核销记录
        });
    }

    /**
     * 获取kdtx流程插件的代理类
     */
    public static PluginProxy<IKdtxWfPlugin> getKDTXWfPluginProxy() {
        // No default plugin is supplied; the proxy is built from the IKdtxWfPlugin type and
        // SCMC_WRITEOFF_KDTX alone.
        return PluginProxy.create(IKdtxWfPlugin.class, "SCMC_WRITEOFF_KDTX");
    }


    /**
     * 流程结束回写插件
     */
    public static List<IWfEndWriteBackPlugin> getWfEndWriteBackPlugin() {
        // These flow-end write-back plugins are left out of getPrepareKeyPlugins and are reached
        // only through this getter or its proxy. Two objects are built: the verify-status writer
        // first, then the three-bill writer.
        return CommonUtils.getPlugins(new IWfEndWriteBackPlugin[]{
            new WriteBackVerifyStatusPlugin(),  //核销金额及状态回写
            new CktsThreeBillWriteBackPlugin()
        });
    }

    /**
     * 获取流程结束回写插件的代理类
     */
    public static PluginProxy<IWfEndWriteBackPlugin> getWfEndWriteBackPluginProxy(IWfEndWriteBackPlugin defaultPlugin) {
        // Registers the caller's default flow-end plugin under SCMC_WRITEOFF_END_BACK.
        return PluginProxy.create(defaultPlugin, IWfEndWriteBackPlugin.class, "SCMC_WRITEOFF_END_BACK");
    }

    /**
     * 流程核销记录主字段处理插件
     */
    public static List<IWriteOffMainFieldCalPlugin> getWfMainFiledPlugin() {
        // Builds eleven main-field plugins, which getPrepareKeyPlugins also leaves out. The three
        // Tcvat entries come last in the array, in the order listed.
        return CommonUtils.getPlugins(new IWriteOffMainFieldCalPlugin[]{
            new PurWfMainFieldPlugin(),//采购调整类核销主字段处理
            new RevcfWfMainFieldPlugin(), //红字收票核销单据主字段处理
            new SalContractMainFieldPlugin(), //销售合同主字段处理
            new IncomeAndExportMainWriteOffPlugin(),//收入出口调整单
            new MainWriteOffPlugin(),//订单单据
            new CktsThreeBillWfMainFieldPlugin(),//差异凭证/发票单据核销后计算调用
            new CktsScqyExportMainWriteOffPlugin(),//已税核稽核校验
            new CktsTeExportMainWriteOffPlugin(),//特殊逻辑申报
            new TcvatWfMainFieldCalPlugin(),
            new TcvatInVoucherWfMainFieldCalPlugin(),
            new TcvatInInvoiceWfMainFieldCalPlugin()

        });
    }

    /**
     * 获取流程核销记录主字段处理插件的代理类
     */
    public static PluginProxy<IWriteOffMainFieldCalPlugin> getWfMainFieldPluginProxy() {
        // Like the strategy and kdtx proxies, this takes no default plugin, only the interface
        // type and SCMC_WRITEOFF_MAIN_FIELD.
        return PluginProxy.create(IWriteOffMainFieldCalPlugin.class, "SCMC_WRITEOFF_MAIN_FIELD");
    }
}
