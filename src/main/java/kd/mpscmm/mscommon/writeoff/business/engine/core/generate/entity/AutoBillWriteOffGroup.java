/*
 * Ties a write-off queue group to the BOTP config and the generated objects, which are either
 * whole bills or entry rows. getAutoBill reduces those objects to distinct bills keyed by primary
 * key, going up to the parent bill when an entry key is configured. setAutoBillWBDetail registers
 * one back-write-off record per distinct bill on the queue group. The static getAutoBillObjs
 * merges the distinct bills of many groups.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;

/**
 * 自动生单及核销组对象
 */
public class AutoBillWriteOffGroup {
    // 核销组对象
    private WriteOffQueueGroup queueGroup;
    // 生单转换配置
    private BillBotpConfig billBotpConfig;
    // 生单分录key
    private String autoBillEntryKey = null;
    // 生单对象及数量
    private List<AutoGenBillObj> genObjs = new ArrayList<>(16);

    public AutoBillWriteOffGroup(WriteOffQueueGroup queueGroup, BillBotpConfig billBotpConfig, String autoBillEntryKey) {
        this.queueGroup = queueGroup;
        this.autoBillEntryKey = autoBillEntryKey;
        this.billBotpConfig = billBotpConfig;
    }

    /**
     * 获取核销组对象
     */
    public WriteOffQueueGroup getQueueGroup() {
        return this.queueGroup;
    }

    /**
     * 获取生单的对象及数量
     */
    public List<AutoGenBillObj> getGenObjs() {
        return this.genObjs;
    }

    /**
     * 添加生单对象
     */
    public void addAutoBillObj(DynamicObject genEntry) {
        // The write-off quantity of the new object is left null here.
        this.genObjs.add(new AutoGenBillObj(genEntry));
    }

    /**
     * 获取自动生单单据对象集合
     */
    public Map<Object, DynamicObject> getAutoBill() {
        // A non-empty entry key means genObjs hold entry rows whose parent is the bill.
        boolean isEntryObj = StringUtils.isNotEmpty(this.autoBillEntryKey);
        Map<Object, DynamicObject> objMap = new HashMap<>(16);
        DynamicObject autoObj;
        for (AutoGenBillObj autoGenBillObj : genObjs) {
            autoObj = autoGenBillObj.getObj();
            if (isEntryObj) {
                // 分录形式保持单据ID唯一
                DynamicObject billObj = (DynamicObject) autoObj.getParent();
                objMap.put(billObj.getPkValue(), billObj);
            } else {
                objMap.put(autoObj.getPkValue(), autoObj);
            }
        }
        return objMap;
    }

    /**
     * 为生成的单据添加反写核销信息
     */
    public void setAutoBillWBDetail() {
        Map<Object, DynamicObject> autoBillMap = this.getAutoBill();
        for (DynamicObject bill : autoBillMap.values()) {
            // Because the map is keyed by bill ID, a bill with several generated entries is
            // registered only once.
            BackWriteOffDetail.AutoGeneration autoGeneration = BackWriteOffDetail.AutoGeneration.create(bill, billBotpConfig);
            getQueueGroup().addBackWriteOffInfo(autoGeneration);
        }
    }

    /**
     * 获取组的所有自动生成单据
     */
    public static List<DynamicObject> getAutoBillObjs(List<AutoBillWriteOffGroup> groups) {
        Map<Object, DynamicObject> objMap = new HashMap<>(16);
        for (AutoBillWriteOffGroup group : groups) {
            // A bill shared by several groups is kept once; the list order follows the HashMap and
            // is not defined.
            objMap.putAll(group.getAutoBill());
        }
        return new ArrayList<>(objMap.values());
    }
}
