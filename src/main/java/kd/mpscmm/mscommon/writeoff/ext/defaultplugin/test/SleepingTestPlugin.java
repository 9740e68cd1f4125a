/*
 * Implements the write-off, rollback, check and end-write-back extension points for one write-off
 * type id, with each hook blocking the calling thread for a fixed, very long sleep. Every hook
 * except getWriteOffTypeIds sleeps for the same sleeptime and then returns an empty map, true, or
 * nothing. If the thread is interrupted while sleeping, the hook throws KDBizException instead of
 * returning.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class SleepingTestPlugin implements IWriteOffPlugin, IKdtxUnWfPlugin, IUnWriteOffPlugin, IUnWfEndWriteBackPlugin, IUnWriteOffCheckPlugin {

    /**
     * 20000 * 60 = 1,200,000 minutes, which toMillis turns into 72,000,000,000 ms, about 833 days.
     * In practice, only an interrupt ends the wait.
     */
    private final Long sleeptime = TimeUnit.MINUTES.toMillis(20000 * 60L);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Returns a single type id in an immutable set.
        return Collections.singleton(1363768884041091072L);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        try {
            // The interrupt is turned into KDBizException, so the caller sees a business error
            // rather than InterruptedException.
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
        // After a full sleep the result is an empty, mutable map, so this plugin contributes no
        // SQL.
        return new HashMap<>(2);
    }
    @Override
    public void kdtxBackWfPlugin(List<DynamicObject> records) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
    }

    @Override
    public boolean check(DynamicObject record) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
        // Returns true only if the sleep completes without an interrupt.
        return true;
    }

    @Override
    public void check(List<DynamicObject> wfRecordList) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
    }

    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
    }

    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
    }

    @Override
    public void beforeBackWriteOff(DynamicObject record) {
        try {
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            throw new KDBizException("SleepingTestPlugin!");
        }
    }
}
