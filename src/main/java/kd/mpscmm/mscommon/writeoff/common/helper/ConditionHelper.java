/*
 * Turns serialized conversion-rule conditions into query filters or expressions, and evaluates
 * formula conditions against bill data. parseCondtion reads the JSON into a CRCondition, and
 * buildFilter builds it against the bill type's metadata. getQFiltersFromConditon and
 * getExpressionFromCondtion then take either the QFilter or the first filter script from that
 * builder. createUdFunctions creates the registered user-defined functions that an expression
 * calls. The getValueFrom methods collect field values by name and reduce localized values to
 * text, while checkHighCondition evaluates a formula with field lookups served from a
 * DynamicObject or a WriteOffObjectBase.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * <p>Title:筛选 过滤 执行 校验工具栏.</p>
 */
public class ConditionHelper {

    /**
     * 解析过滤条件
     */
    public static CRCondition parseCondtion(String condition){
        // The string must be a JSON form of CRCondition that the serializer can read.
        return SerializationUtils.fromJsonString(condition,CRCondition.class);
    }

    /**
     * 将过滤条件配置转换为 QFilter
     *
     * @param billType        表单标识
     * @param filterCondition  筛选条件配置
     * @return QFilter
     */
    public static QFilter getQFiltersFromConditon(String billType, CRCondition filterCondition) {
        FilterBuilder filter = buildFilter(billType,filterCondition);
        // A rule with no filter part gives null, not a match-all filter, so callers must handle
        // null.
        if (filter == null) {
            return null;
        }
        return filter.getQFilter();
    }

    /**
     * 将过滤条件配置转换为表单表达式
     *
     * @param billType        表单标识
     * @param filterCondition  筛选条件配置
     * @return BOSExpression
     */
    public static BOSExpression getExpressionFromCondtion(String billType, CRCondition filterCondition) {
        FilterBuilder filter = buildFilter(billType,filterCondition);
        if (filter == null) {
            return null;
        }
        // Only the first script from the builder becomes the expression; any later ones are not
        // used.
        String[] filterStrings = filter.buildFilterScript();
        return new BOSExpression(filterStrings[0]);
    }

    /**
     * Returns null for a null expression, and an empty array when the expression calls no
     * functions.
     */
    public static BOSUDFunction[] createUdFunctions(BOSExpression function, ExpressionContext expContext) {
        if (function == null) {
            return null;
        }
        Set<String> funcs = function.getFuncs();
        if (funcs.isEmpty()) {
            return new BOSUDFunction[0];
        } else {
            FunctionManage funcLib = FunctionManage.get();
            List<BOSUDFunction> instances = new ArrayList<>(16);

            for (String funcClz : funcs) {
                // Function names that FunctionManage does not register are skipped, so the array
                // can be shorter than getFuncs.
                if (funcLib.getFuncMap().containsKey(funcClz)) {
                    BOSUDFunction instance = funcLib.getFuncMap().get(funcClz).getInstance(expContext);
                    instances.add(instance);
                }
            }
            return instances.toArray(new BOSUDFunction[0]);
        }
    }

    /**
     *  构建筛选 FilterBuilder
     */
    public static FilterBuilder buildFilter(String billType,CRCondition filterCondition){
        // filterCondition itself must be non-null; only its inner condition may be missing.
        FilterCondition condition = filterCondition.getFilterCondition();
        if (condition == null) {
            return null;
        }
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billType), condition);
        // The user service is set before buildFilter runs so that the build can use it.
        UserService userService = new UserService();
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    /**
     * 获取 WriteOffObjectBase 回写的单据对象值文本
     *
     * @param params            参数名
     * @param billHeadObj       单据表头
     * @return 参数值  remove OrmLocaleValue
     */
    public static Map<String, Object> getValueFromWriteOffObjectBase(Set<String> params, WriteOffObjectBase billHeadObj) {
        Map<String, Object> paramValues = new HashMap<>(16);
        for (String param : params) {
            // Each name is resolved by the write-off object itself, and localized values are
            // flattened by handleValue.
            Object result = billHeadObj.getValue(param);
            paramValues.put(param, handleValue(result));
        }
        return paramValues;
    }

    /**
     * 获取 WriteOffObject  的字段文本值
     */
    public static Map<String, Object> getValueFromBillObj(Set<String> params, WriteOffObject billHeadObj) {
        // Reads through the wrapped WriteOffObjectBase, so the values match
        // getValueFromWriteOffObjectBase for the same object.
        return getValueFromWriteOffObjectBase(params,billHeadObj.getWriteOffObjectBase());
    }


    /**
     * 获取单据分录的值文本
     *
     * @param params        参数名 : 如 entity.numer
     * @param billEntryObj  分录数据行
     * @return 参数值  remove OrmLocaleValue
     */
    public static Map<String, Object> getValueFromBillEntryObj(Set<String> params, DynamicObject billEntryObj) {
        // 获取单据表头信息
        DynamicObject billHeadObj = (DynamicObject) billEntryObj.getParent();
        Map<String, Object> paramValues = new HashMap<>(16);
        // get type
        BillEntityType entityType = (BillEntityType) billHeadObj.getDataEntityType();

        for (String param : params) {
            // Only the first segment of a dotted name decides which object supplies the value: for
            // "material.number", the "material" property is looked up on the bill type.
            String[] splitProps = param.split("\\.");
            // 找到当前值的父属性
            String propKey = splitProps[0];
            IDataEntityProperty prop = entityType.findProperty(propKey);
            IDataEntityType parentType = prop.getParent();
            DynamicObject curObj;
            // A property whose parent is an entry type is read from the entry row, and any other
            // property is read from the bill head.
            if (parentType instanceof EntryType) {
                curObj = billEntryObj;
            } else {
                curObj = billHeadObj;
            }
            /// 一次性获取 RowDataModel
            RowDataModel billEntry = CommonUtils.getBillEntry(curObj);
            // The full dotted name goes to the row model, so nested fields are resolved from the
            // chosen object.
            paramValues.put(param, handleValue(billEntry.getValue(param)));
        }
        return paramValues;
    }

    /**
     * 处理 OrmLocaleValue
     */
    private static Object handleValue(Object value) {
        // Localized text is reduced to the current locale's value, so callers get a plain string
        // instead of the multi-language holder.
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }

    /**
     * 包含判断
     * @param preCondition 前置条件
     * @param checkObj 实实在在的数据源
     * @param checkObjMainEntiy 数据源元数据
     */
    public static boolean checkHighCondition(String preCondition, DynamicObject checkObj, MainEntityType checkObjMainEntiy) {
        // Both public overloads pass their arguments on to the private ones in a different order.
        return checkHighCondition(checkObjMainEntiy,preCondition,checkObj);
    }

    /**
     * 包含判断
     * @param preCondition 前置条件
     * @param checkObj 实实在在的数据源
     * @param checkObjMainEntiy 数据源元数据
     */
    public static boolean checkHighCondition(String preCondition, WriteOffObjectBase checkObj, MainEntityType checkObjMainEntiy) {
        return checkHighCondition(checkObjMainEntiy,preCondition,checkObj);
    }


    /**
     * 包含判断
     */
    private static boolean checkHighCondition(MainEntityType type,String preCondition,DynamicObject dynamicObject){
        ExpressionContext context = new ExpressionContext() {
            @Override
            public Boolean tryGetValue(String s, OutValue<Object> outValue) {
                // A missing or null field is reported to the parser as not found rather than
                // supplied as null.
                Object o = dynamicObject.get(s);
                if (o == null) {
                    return false;
                }
                outValue.set(o);
                return true;
            }
        };

        // The result is cast to Boolean, so preCondition must evaluate to true or false.
        return (Boolean) CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }


    /**
     * 包含判断
     */
    private static boolean checkHighCondition(MainEntityType type, String preCondition, WriteOffObjectBase objbase){
        ExpressionContext context = new ExpressionContext() {
            @Override
            public Boolean tryGetValue(String s, OutValue<Object> outValue) {
                // Values come from the write-off object's getValue, and a null value is reported
                // as not found, as in the DynamicObject variant.
                Object o = objbase.getValue(s);
                if (o == null) {
                    return false;
                }
                outValue.set(o);
                return true;
            }
        };

        return (Boolean) CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }
}
