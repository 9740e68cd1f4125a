/*
 * Assembles the built-in plugin lists and extension-point proxies for the un-write-off flow, and
 * from them works out which entity fields each write-off type needs cached beforehand. Each list
 * getter builds new plugin instances on every call in a fixed order, and each proxy getter wraps
 * an extension point named by a string. getAllPluginPrepareKeys joins the built-in lists with the
 * plugins found through five of the proxies, keeps only those declaring the given write-off type,
 * and unions their preparePropKey results per entity key.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalUnWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmUnWfExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReRevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RedBlueUnWriteoffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmUnWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillUnWfWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class UnWfPluginFactory {

    /**
     * 据单反写需要缓存信息的前置插件
     * 
     * @param isCa true 协同单据反写
     *             false 普通单据反写
     * @return List<IWriteOffBasePlugin>
     */
    public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(boolean isCa) {
        // One plugin class can appear in several stage lists (AgencyUnWFPlugin is in three), so
        // the result may hold several instances of it; the set union in getAllPluginPrepareKeys
        // makes such repeats harmless.
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        plugins.addAll(getCheckPlugin(isCa));
        plugins.addAll(getEndWriteBackPlugin());
        plugins.addAll(getAutoBillDeletePlugin());
        plugins.addAll(getBeforeWfRecordDeletePlugin(isCa));
        plugins.addAll(getBuildBackSqlPlugin());
        return plugins;
    }

    /**
     * @Description 获取扩展插件的缓存key
     **/
    public static List<IWriteOffBasePlugin> getExtPrepareKeyPlugins() {
        List<IWriteOffBasePlugin> extPlugins = new ArrayList<>(16);
        // Every proxy here is created with null as its default plugin. Three of the five use the
        // same interface and point name, so the same extension plugins can be collected up to
        // three times.
        extPlugins.addAll(getExtPlugins(getCheckPluginProxy(null)));
        extPlugins.addAll(getExtPlugins(getEndWriteBackPluginProxy(null)));
        extPlugins.addAll(getExtPlugins(getAutoBillDeletePluginProxy(null)));
        extPlugins.addAll(getExtPlugins(getBeforeWfRecordDeletePluginProxy(null)));
        extPlugins.addAll(getExtPlugins(getBuildBackSqlPluginProxy(null)));
        return extPlugins;
    }

    private static List<? extends IWriteOffBasePlugin> getExtPlugins(PluginProxy<? extends IWriteOffBasePlugin> extPlugin) {
        // A null proxy or a null plugin list both yield an empty list, so callers can addAll
        // without their own checks.
        if(null == extPlugin){
            return Collections.emptyList();
        }

        return (List<? extends IWriteOffBasePlugin>)ObjectUtils.defaultIfNull(extPlugin.getPlugins(), Collections.emptyList());
    }


    /**
     * @Description 获取所有需缓存字段的插件Map
     **/
    public static Map<String, Set<String>> getAllPluginPrepareKeys(Long wfTypeId, boolean isCa) {
        // Built-in plugins come first and extension plugins after; the order does not affect the
        // result because all fields end up in sets.
        List<IWriteOffBasePlugin> plugins = getPrepareKeyPlugins(isCa);
        List<IWriteOffBasePlugin> extPlugins = getExtPrepareKeyPlugins();

        List<IWriteOffBasePlugin> allPlugin =  new ArrayList<>(plugins);
        allPlugin.addAll(extPlugins);

        // A null wfTypeId empties the list, so the method then returns an empty map.
        allPlugin = filterByWfTypeId(wfTypeId, allPlugin);

        Map<String, Set<String>> allFieldMap = new HashMap<>(16);
        for (IWriteOffBasePlugin plugin : allPlugin) {
            Map<String, Set<String>> fieldMap = plugin.preparePropKey();
            // A plugin that returns null declares no fields and adds no entity key.
            if (null == fieldMap) {
                continue;
            }
            for (Map.Entry<String, Set<String>> entry : fieldMap.entrySet()) {
                String entityKey = entry.getKey();
                Set<String> fields = allFieldMap.get(entityKey);
                // The entity key is registered before the null-value check, so an entity whose
                // field set is null still appears with an empty set. Example: {"bill":{"a"}} from
                // one plugin and {"bill":{"b"},"other":null} from another give
                // {"bill":{"a","b"},"other":{}}.
                if (null == fields) {
                    fields = new HashSet<>(16);
                    allFieldMap.put(entityKey, fields);
                }
                if (null == entry.getValue()) {
                    continue;
                }
                fields.addAll(entry.getValue());
            }
        }
        return allFieldMap;
    }

    public static List<IUnWriteOffCheckPlugin> getCheckPlugin(boolean isCa) {
        // Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it;
        // getPrepareKeyPlugins copies the entries instead.
        List<IUnWriteOffCheckPlugin> plugins;
        // The collaborative list leaves out the calculation check plugins,
        // ArRevVerifyUnWriteOffPlugin, FinArSaloutUnWriteOffPlugin and
        // RedBlueUnWriteoffCheckPlugin that the non-collaborative list contains.
        if (isCa) {
            // 【服采】据单反写流程前置检查插件 协同
            plugins = Arrays.asList(new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()
            );
        }
        else {
            // 【服采】据单反写流程前置检查插件 非协同
            plugins = Arrays.asList(new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new PurUnWriteOffInvokeCalCheckPlugin(),
                    new SaleUnWriteOffInvokeCalCheckPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin(),
                    new RedBlueUnWriteoffCheckPlugin()
            );
        }
        return plugins;
    }

    /**
     * The default plugin is passed straight to PluginProxy.create; getExtPrepareKeyPlugins passes
     * null.
     */
    public static PluginProxy<IUnWriteOffCheckPlugin> getCheckPluginProxy(IUnWriteOffCheckPlugin defaultPlugin) {
        // 【服采】据单反写流程前置检查插件 默认实现
        return PluginProxy.create(defaultPlugin, IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
    }

    /**
     * No isCa split: both modes get the same end write-back plugins, in this order.
     */
    public static List<IUnWfEndWriteBackPlugin> getEndWriteBackPlugin() {
        // 【服采】据单反写流程结束事件 反写服采单据
        List<IUnWfEndWriteBackPlugin> plugins = Arrays.asList(new WriteBackVerifyStatusPlugin(),
                new CktsThreeBillUnWfWriteBackPlugin()
        );
        return plugins;
    }

    public static PluginProxy<IUnWfEndWriteBackPlugin> getEndWriteBackPluginProxy(IUnWfEndWriteBackPlugin defaultPlugin) {
        // 【服采】据单反写流程结束事件 反写服采单据-默认实现
        return PluginProxy.create(defaultPlugin, IUnWfEndWriteBackPlugin.class, "SCMC_UNWRITEOFF_END_BACK");
    }


    /**
     * Not part of getPrepareKeyPlugins, so these plugins contribute no cache keys.
     */
    public static List<IKdtxUnWfPlugin> getKdtxBackWfPlugin() {
        // 【服采】反写流程 驳回&作废 公共反写服采单据扩展处理类
        List<IKdtxUnWfPlugin> plugins = Arrays.asList(new ReWriteBackBillByPlugin(),
                new ReMdcOminWriteBackBillByPlugin(),
                new ReMdcOmCmpWriteBackBillByPlugin(),
                new ReRevcfRedWriteBackBillByPlugin(),
                new SctmUnWriteBackBillByPlugin()
        );
        return plugins;
    }

    /**
     * Shares the point name SCMC_UNWRITEOFF_COMMON with the IUnWriteOffPlugin proxies below,
     * differing only in the interface type passed.
     */
    public static PluginProxy<IKdtxUnWfPlugin> getKdtxBackWfPluginProxy(IKdtxUnWfPlugin defaultPlugin) {
        // 【服采】反写流程 驳回&作废 公共反写服采单据扩展处理类 默认实现
        return PluginProxy.create(defaultPlugin, IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * Same interface and point name as the auto-delete, record-delete and SQL proxies, but it
     * takes no part in getExtPrepareKeyPlugins.
     */
    public static PluginProxy<IUnWriteOffPlugin> getBeforeBackWriteOffProxy(IUnWriteOffPlugin defaultPlugin) {
        // 【服采】反写流程 驳回&作废 公共处理类前 默认实现
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * Both plugins here also appear in getCheckPlugin and getBuildBackSqlPlugin, each call making
     * fresh instances.
     */
    public static List<IUnWriteOffPlugin> getAutoBillDeletePlugin() {
        // 【服采】反写流程 自动生成单据删除
        List<IUnWriteOffPlugin> plugins = Arrays.asList(new AgencyUnWFPlugin(),
                new ReturnAgencyUnWFPlugin()
        );
        return plugins;
    }

    public static PluginProxy<IUnWriteOffPlugin> getAutoBillDeletePluginProxy(IUnWriteOffPlugin defaultPlugin) {
        // 【服采】反写流程 自动生成单据删除 默认实现
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * The collaborative branch keeps only the sales contract and sales order plugins; the
     * non-collaborative one adds the calculation and AR plugins.
     */
    public static List<IUnWriteOffPlugin> getBeforeWfRecordDeletePlugin(boolean isCa) {
        List<IUnWriteOffPlugin> plugins;
        if (isCa) {
            //【服采】反写流程 工作流记录删除前-协同
            plugins = Arrays.asList(new SalContractBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin()
            );
        }
        else {
            //【服采】反写流程 工作流记录删除前-非协同
            plugins = Arrays.asList(
                    new PurUnWriteOffInvokeCalPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SaleUnWriteOffInvokeCalPlugin(),
                    new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()
            );
        }
        return plugins;
    }

    public static PluginProxy<IUnWriteOffPlugin> getBeforeWfRecordDeletePluginProxy(IUnWriteOffPlugin defaultPlugin) {
        //【服采】反写流程 工作流记录删除前 默认实现
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * No isCa split, so these plugins take part in both modes, including PurOmUnWfExtPlugin, which
     * appears in no other list here.
     */
    public static List<IUnWriteOffPlugin> getBuildBackSqlPlugin() {
        //【服采】反写构造回写SQL
        List<IUnWriteOffPlugin> plugins = Arrays.asList(
                new AgencyUnWFPlugin(),
                new ReturnAgencyUnWFPlugin(),
                new SalOrderBackWriteOffPlugin(),
                new ArRevVerifyUnWriteOffPlugin(),
                new FinArSaloutUnWriteOffPlugin(),
                new ArOriginalUnWFRecordWriteOffPlugin(),
                new PurOmUnWfExtPlugin()
        );
        return plugins;
    }

    public static PluginProxy<IUnWriteOffPlugin> getBuildBackSqlPluginProxy(IUnWriteOffPlugin defaultPlugin) {
        //【服采】反写构造回写SQL 默认实现
        return PluginProxy.create(defaultPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
    }

    /**
     * 过滤执行插件，只保留当前核销类型的插件
     */
    private static List<IWriteOffBasePlugin> filterByWfTypeId(Long wfTypeId,
                                                     List<? extends IWriteOffBasePlugin> pluginList) {
        // Returning an empty list means a missing type id, or nothing to filter, matches no
        // plugin.
        if (null == wfTypeId || CollectionUtils.isEmpty(pluginList)) {
            return Collections.emptyList();
        }

        // A plugin is kept only when its declared type ids contain wfTypeId, compared with equals
        // on the boxed Long; the input order is preserved.
        return pluginList.stream()
                .filter(plugin -> plugin.getWriteOffTypeIds().contains(wfTypeId))
                .collect(Collectors.toList());
    }

}
