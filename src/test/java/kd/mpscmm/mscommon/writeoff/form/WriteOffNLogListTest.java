package kd.mpscmm.mscommon.writeoff.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 核销日志列表：流程核销失败的日志再次发起核销，日志标记为已重试；手工核销日志和已重试的日志不能再发起 */
public class WriteOffNLogListTest {

    @Test
    public void failedFlowLogIsRetriedOnce() {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", "LL-TYPE");
        type.set("name", "日志列表核销");
        type.set("writeofftype", "A");
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        in.set("billno", "LL-IN-001");
        in.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {in});
        // 入库单保存时流程核销没有匹配到单据（B），以及一次手工核销，日志如核销引擎所记
        Object flowLog = log(type, "F", "B", in, new Date(System.currentTimeMillis() - 60000));
        Object manualLog = log(type, "M", null, in, new Date());

        // 列表按创建时间倒序：手工核销日志在前
        FormView list = FormView.openList("msmod_wf_nlog");
        int manualRow = rowOf(list, manualLog);
        int flowRow = rowOf(list, flowLog);
        assertEquals(true, manualRow < flowRow);

        list.selectRows(manualRow);
        assertRefused(list, "核销方式为流程核销才允许重试核销。");

        list.selectRows(flowRow);
        list.invokeOperation("againwf");
        // 重试后列表已刷新：失败类型为已重试
        assertEquals("F", list.getListRows().get(rowOf(list, flowLog)).getString("errortype"));
        assertEquals("F", BusinessDataServiceHelper.loadSingle(flowLog, "msmod_wf_nlog").getString("errortype"));

        list.selectRows(rowOf(list, flowLog));
        assertRefused(list, "核销失败类型为已重试，不允许重试核销。");
    }

    private static Object log(DynamicObject type, String wfmode, String errortype, DynamicObject bill, Date created) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msmod_wf_nlog");
        log.set("createdate", created);
        log.set("status", "S");
        log.set("wfseq", "LL-" + wfmode);
        log.set("wftype", type);
        log.set("wfmode", wfmode);
        log.set("operate", "save");
        log.set("errortype", errortype);
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
        entity.set("id", "im_purinbill");
        log.set("srcbillentity", entity);
        log.set("srcbillno", bill.getString("billno"));
        log.set("srcbillno_tag", bill.getString("billno"));
        log.set("srcbillid", String.valueOf(bill.getPkValue()));
        log.set("srcbillid_tag", String.valueOf(bill.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getPkValue();
    }

    private static int rowOf(FormView list, Object pk) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : list.getListRows()) {
            pks.add(row.getPkValue());
        }
        return pks.indexOf(pk);
    }

    private static void assertRefused(FormView list, String message) {
        try {
            list.invokeOperation("againwf");
            fail("retried: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
