package kd.mpscmm.mscommon.writeoff.form.queryscheme;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询方案保存扩展接口
 * <p>
 * 使用查询方案的表单插件实现此接口，扩展方案的保存、选择与查询；SchemeSaveHolder 会找到表单上实现了此接口的插件并调用。
 */
public interface ISchemeSavePlugin {

    /**
     * 检查页面数据是否同步变化
     *
     * @return 返回 false 时视为数据未同步
     */
    boolean checkDataChangedExt();

    /**
     * 保存方案时，处理方案的动态对象
     *
     * @param view 表单视图
     * @param schemeDyc 保存方案的动态对象
     */
    default void saveSchemeDynaDealExt(IFormView view, DynamicObject schemeDyc) {
    }

    /**
     * 检查同名方案时附加的过滤条件
     *
     * @param view 表单视图
     * @return 方案库的过滤条件，返回 null 时不附加
     */
    default QFilter checkSchemeNameQfilter(IFormView view) {
        return null;
    }

    /**
     * 选择某个方案之后调用
     */
    default void afterSelScheme() {
    }

    /**
     * 选择某个方案时，处理方案存储的页面数据
     *
     * @param dbFormDataDyc 方案存储过滤条件的动态对象
     * @param iFormView 表单视图
     */
    default void selectSchemeDealExt(DynamicObject dbFormDataDyc, IFormView iFormView) {
    }

    /**
     * 保存方案之前调用
     *
     * @param view 表单视图
     */
    default void beforeSaveSchemeExt(IFormView view) {
    }

    /**
     * 自定义获取保存方案的数据
     * <p>
     * SchemeSaveHolder 取第一个实现了此接口的插件返回的方案列表；默认取当前用户在本表单保存的方案，默认方案在前，其余按修改时间倒序。
     *
     * @param iFormView 表单视图
     * @return 保存方案的动态对象集合
     */
    default DynamicObjectCollection getSaveSchemeListDataExt(IFormView iFormView) {
        String formId = iFormView.getModel().getDataEntity(true).getDataEntityType().getExtendName();
        QFilter formIdf = new QFilter("formid", "=", formId);
        QFilter curUserf = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query(ISchemeSavePlugin.class.getName(), "msmod_query_scheme",
                "id,name,isdefault,schemestr", new QFilter[]{formIdf, curUserf}, "isdefault desc,modifytime desc");
    }
}
