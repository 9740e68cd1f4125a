/*
 * Implements the same extension points as the sleeping variant, but every hook other than
 * getWriteOffTypeIds fails at once with a KDBizException whose message names the class and method.
 * The proxies in this document call plugins in order without catching, so such an exception stops
 * the remaining plugins for that hook and propagates to the caller.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.test;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class TestExceptionPlugin implements IWriteOffPlugin, IKdtxUnWfPlugin, IUnWriteOffPlugin, IUnWfEndWriteBackPlugin, IUnWriteOffCheckPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Returns an immutable single-element set holding the same id that TestWriteOffPlugin
        // reports.
        return Collections.singleton(1647829421349938176L);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // The exception is thrown before any SQL map is built, so WriteOffPluginProxy.buildBackSql
        // never reaches its null check or merge for this plugin.
        throw new KDBizException("TestExceptionPlugin#buildBackSql TestException!");
    }

    @Override
    public void kdtxBackWfPlugin(List<DynamicObject> records) {
        throw new KDBizException("TestExceptionPlugin#kdtxBackWfPlugin TestException!");
    }

    @Override
    public boolean check(DynamicObject record) {
        // Never returns true or false. Both check overloads share one message, so the
        // single-record and list forms cannot be told apart by message alone.
        throw new KDBizException("TestExceptionPlugin#check TestException!");
    }

    @Override
    public void check(List<DynamicObject> wfRecordList) {
        throw new KDBizException("TestExceptionPlugin#check TestException!");
    }

    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        throw new KDBizException("TestExceptionPlugin#endWriteBack TestException!");
    }

    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        throw new KDBizException("TestExceptionPlugin#autoBillDelete TestException!");
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        throw new KDBizException("TestExceptionPlugin#beforeWfRecordDelete TestException!");
    }

    @Override
    public void beforeBackWriteOff(DynamicObject record) {
        throw new KDBizException("TestExceptionPlugin#beforeBackWriteOff TestException!");
    }
}
