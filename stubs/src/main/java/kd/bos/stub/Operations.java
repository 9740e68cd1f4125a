// Stand-in of the Cosmic host: kd.bos.stub.Operations, runs an operation of an entity as its metadata declares it.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * An operation: its op plug-ins (declared ones, then those of the business rules registered on the bill and
 * operation) hear its events, the validators they add check the bills (a bill with an error is left out and
 * the errors come back in the result), and the built-in work of its type is done in one transaction:
 * save, delete, submit (status B), audit (C), unaudit (A); other types do only what their plug-ins do.
 */
public final class Operations {

	private Operations() {
	}

	public static OperationResult execute(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
		try {
			return run(operationKey, entity, bills, option);
		} catch (KDException e) {
			// a business error thrown by a plug-in or validator fails the operation with its message
			OperationResult failed = new OperationResult();
			failed.setSuccess(false);
			failed.setMessage(e.getMessage());
			failed.getAllErrorOrValidateInfo().add(new OperateInfo(null, e.getMessage()));
			return failed;
		}
	}

	private static OperationResult run(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
		JSONObject op = declared(entity, operationKey);
		String opType = op == null ? operationKey : op.getString("type");
		MainEntityType type = MetadataLoader.getType(entity);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String className : classes(op, "plugins")) {
			plugins.add((AbstractOperationServicePlugIn) TypesContainer.createInstance(className));
		}
		for (String className : bizRulePlugins(entity, operationKey)) {
			plugins.add((AbstractOperationServicePlugIn) TypesContainer.createInstance(className));
		}
		AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
		for (String className : classes(op, "validators")) {
			validatorArgs.addValidator((AbstractValidator) TypesContainer.createInstance(className));
		}
		PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.setOption(option);
			plugin.setOperateKey(operationKey);
			plugin.setBillEntityType(type);
			plugin.onPreparePropertys(prepareArgs);
			plugin.onAddValidators(validatorArgs);
		}

		OperationResult result = new OperationResult();
		List<DynamicObject> passed = validate(bills, entity, operationKey, option, validatorArgs.getValidators(), result);
		if (passed.isEmpty()) {
			result.setSuccess(false);
			return result;
		}
		DynamicObject[] dataEntities = passed.toArray(new DynamicObject[0]);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			// Host plug-ins stop an operation by setting the cancel flag of these args in this
			// event. This stub never reads the flag after the calls, so a cancel set here does not
			// keep the transaction below from running.
			plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, dataEntities));
		}
		try (TXHandle tx = TX.required()) {
			try {
				for (AbstractOperationServicePlugIn plugin : plugins) {
					plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
				}
				builtIn(opType, entity, dataEntities);
				for (AbstractOperationServicePlugIn plugin : plugins) {
					plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
				}
			} catch (RuntimeException e) {
				// The host also calls each plug-in's rollbackOperation event when the operation's
				// transaction rolls back. This stub raises no plug-in event here; it only marks
				// the rollback and rethrows.
				tx.markRollback();
				throw e;
			}
		}
		for (DynamicObject bill : dataEntities) {
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities));
		}
		return result;
	}

	private static List<DynamicObject> validate(DynamicObject[] bills, String entity, String operationKey,
			OperateOption option, List<AbstractValidator> validators, OperationResult result) {
		ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
		for (int i = 0; i < bills.length; i++) {
			extended[i] = new ExtendedDataEntity(bills[i], i);
		}
		List<String> failedIds = new ArrayList<>();
		StringBuilder message = new StringBuilder();
		for (AbstractValidator validator : validators) {
			validator.setDataEntities(extended);
			validator.setEntityKey(entity);
			validator.setOperateKey(operationKey);
			validator.setOption(option);
			validator.validate();
			for (String[] error : validator.getErrors()) {
				failedIds.add(error[0]);
				result.getAllErrorOrValidateInfo().add(new OperateInfo(error[0], error[1]));
				message.append(message.length() == 0 ? "" : "\n").append(error[1]);
			}
		}
		if (message.length() > 0) {
			result.setSuccess(false);
			result.setMessage(message.toString());
		}
		List<DynamicObject> passed = new ArrayList<>();
		for (DynamicObject bill : bills) {
			if (!failedIds.contains(String.valueOf(bill.getPkValue()))) {
				passed.add(bill);
			}
		}
		return passed;
	}

	private static void builtIn(String opType, String entity, DynamicObject[] bills) {
		switch (opType) {
			case "save":
				Orm.save(bills);
				break;
			case "delete":
				List<Object> pks = new ArrayList<>();
				for (DynamicObject bill : bills) {
					pks.add(bill.getPkValue());
				}
				Orm.delete(entity, pks);
				break;
			case "submit":
				setStatus(bills, "B");
				break;
			case "audit":
				setStatus(bills, "C");
				break;
			case "unaudit":
			case "unsubmit":
				setStatus(bills, "A");
				break;
			default:
				break;
		}
	}

	private static void setStatus(DynamicObject[] bills, String status) {
		for (DynamicObject bill : bills) {
			bill.set("billstatus", status);
		}
		Orm.save(bills);
	}

	static JSONObject declared(String entity, String operationKey) {
		String number = entity;
		while (number != null && MetadataLoader.exists(number)) {
			JSONObject json = MetadataLoader.getJson(number);
			JSONArray ops = json.getJSONArray("operations");
			for (int i = 0; ops != null && i < ops.size(); i++) {
				if (operationKey.equals(ops.getJSONObject(i).getString("key"))) {
					return ops.getJSONObject(i);
				}
			}
			number = json.getString("inherit");
		}
		return null;
	}

	private static List<String> classes(JSONObject op, String key) {
		JSONArray names = op == null ? null : op.getJSONArray(key);
		return names == null ? new ArrayList<>() : names.toJavaList(String.class);
	}

	/** The plug-ins of the business rules registered on this bill's operation (OpBizRuleSetWriter). */
	private static List<String> bizRulePlugins(String entity, String operationKey) {
		List<String> classes = new ArrayList<>();
		for (DynamicObject rule : Orm.load("bos_opbizruleset",
				new QFilter("objecttype", "=", entity).toArray(), null)) {
			if (Arrays.asList(rule.getString("operations").split(",")).contains(operationKey)) {
				String className = Registry.lookup("opbizrules.properties", rule.getString("opbizrule"));
				if (className != null) {
					classes.add(className);
				}
			}
		}
		return classes;
	}
}
