// Stand-in of another product (fi/cas 出纳): the receipt business-account service that matches receipts to sales orders and contracts.
package kd.fi.cas.mservice;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * {@code operate(json)}: {"operate": matchValidate | match | cancelMatchValidate | cancelMatch, "batchNumber",
 * "details": [{sourceBillType, sourceBillId, sourceBillEntryId, billId, billEntryId, matchAmt, sallDetailId, ...}]}.
 * A match needs its source bill stored, a non-zero amount and a detail id not matched yet; a cancel needs the
 * detail matched before for the same source bill. The matches are kept by detail id in a plain in-memory map.
 * Answers {"status": "success"} or {"status": "fail", "message"}.
 */
public class RecBusinessAccountServiceImpl {

	private static final Map<Long, JSONObject> MATCHES = new ConcurrentHashMap<>();

	public String operate(String param) {
		JSONObject request = JSON.parseObject(param);
		String operate = request.getString("operate");
		JSONArray details = request.getJSONArray("details");
		if (details == null || details.isEmpty()) {
			return fail("没有匹配明细。");
		}
		boolean match = "match".equals(operate) || "matchValidate".equals(operate);
		boolean cancel = "cancelMatch".equals(operate) || "cancelMatchValidate".equals(operate);
		if (!match && !cancel) {
			return fail("不支持的操作：" + operate);
		}
		for (int i = 0; i < details.size(); i++) {
			JSONObject detail = details.getJSONObject(i);
			Long detailId = detail.getLong("sallDetailId");
			JSONObject matched = detailId == null ? null : MATCHES.get(detailId);
			if (match) {
				String type = detail.getString("sourceBillType");
				if (type == null || !QueryServiceHelper.exists(type,
						new QFilter("id", "=", detail.getLong("sourceBillId")).toArray())) {
					return fail("源单不存在：" + type + " " + detail.get("sourceBillId"));
				}
				BigDecimal amount = detail.getBigDecimal("matchAmt");
				if (amount == null || amount.signum() == 0) {
					return fail("匹配金额为零：" + detail.get("sourceBillNo"));
				}
				if (detailId == null || matched != null) {
					return fail("匹配明细已匹配：" + detailId);
				}
			} else if (matched == null || !matched.getLong("sourceBillId").equals(detail.getLong("sourceBillId"))) {
				return fail("没有可取消的匹配：" + detailId);
			}
		}
		if ("match".equals(operate) || "cancelMatch".equals(operate)) {
			for (int i = 0; i < details.size(); i++) {
				JSONObject detail = details.getJSONObject(i);
				if ("match".equals(operate)) {
					detail.put("batchNumber", request.getString("batchNumber"));
					MATCHES.put(detail.getLong("sallDetailId"), detail);
				} else {
					MATCHES.remove(detail.getLong("sallDetailId"));
				}
			}
		}
		JSONObject response = new JSONObject();
		response.put("status", "success");
		return response.toJSONString();
	}

	private static String fail(String message) {
		JSONObject response = new JSONObject();
		response.put("status", "fail");
		response.put("message", message);
		return response.toJSONString();
	}
}
