/*
 * Pushes a source bill through a BOTP conversion rule and wraps the outcome in a GenerateResult.
 * Control runs in three steps: run the conversion, collect the target bills it built, then return
 * a failure or a success result. Nothing is kept between calls, so one instance can serve many
 * requests.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.helper.BotpPushHelper;
import kd.mpscmm.mscommon.writeoff.common.util.WfConnectUtil;

import org.apache.commons.collections.CollectionUtils;

@Deprecated
public class BOTPBillGenerator {

	/**
	 * 根据转换规则下推生成目标单据
	 * 
	 * @param args
	 * @return
	 */
	public GenerateResult generateBill(GenerateBillArgs args) {

		String botpId = args.getBotpId();
		ConvertOperationResult convertResult = BotpPushHelper.botpGenetateTargetBillByResult(args, args.getTagBillType(),
				botpId);
		// 构建失败，结束
		if (!convertResult.isSuccess()) {
			// The failure message joins the conversion's own message, a localized rule-id label
			// and the rule id. This early result does not get setBotpid.
			return GenerateResult.createFailResult(WfConnectUtil.strConnect(convertResult.getMessage(),
					ResManager.loadKDString("转换规则ID：", "BOTPBillGenerator_0", CommonConst.WF_SYSTEM_TYPE, new Object[0]), botpId));
		}

		List<DynamicObject> purInBills = BotpPushHelper.getTargetObjectWithRefence(convertResult);
		// A conversion can succeed yet build no target bills. That case is treated as a rule
		// configuration error and reported with the source bill type and rule id.
		if (CollectionUtils.isEmpty(purInBills)) {
			GenerateResult result = GenerateResult.createFailResult(WfConnectUtil.strConnect(args.getSourceBillType(),
					" - ", botpId,
					ResManager.loadKDString("BOTP配置错误。", "BOTPBillGenerator_1", CommonConst.WF_SYSTEM_TYPE, new Object[0])));
			// Unlike the conversion failure above, this result also carries the rule id.
			result.setBotpid(botpId);
			return result;
		}

		// Only a non-empty list of target bills gets this far.
		GenerateResult generateTargetBill = GenerateResult.createSuccessResult(purInBills);
		generateTargetBill.setBotpid(botpId);

		return generateTargetBill;
	}
}
