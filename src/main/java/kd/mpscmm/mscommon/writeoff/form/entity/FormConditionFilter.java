package kd.mpscmm.mscommon.writeoff.form.entity;

/**
 * <p>
 * 表单上单据过滤条件字段的相关标识
 * </p>
 * 条件字段点击后打开条件编辑页面（msmod_wfbillfilter），编辑结果写回：
 * <ul>
 * <li>条件字段：展示的条件描述</li>
 * <li>条件描述字段：清空</li>
 * <li>条件描述大文本字段（条件描述字段标识 + "_tag"）：条件的完整 json</li>
 * </ul>
 *
 */
public class FormConditionFilter {

    /**
     * 大文本字段标识后缀
     */
    private static final String TAG_SUFFIX = "_tag";

    /**
     * 单据别名字段标识（取条件所属单据）
     */
    private final String wfBillAliasKey;

    /**
     * 条件字段所在分录标识
     */
    private final String entryKey;

    /**
     * 条件字段标识
     */
    private final String condtionKey;

    /**
     * 条件描述字段标识
     */
    private final String condtionDescKey;

    /**
     * 是否显示高级条件（公式）
     */
    private final boolean showHighCondition;

    private FormConditionFilter(String wfBillAliasKey, String entryKey, String condtionKey, String condtionDescKey,
        boolean showHighCondition) {
        this.wfBillAliasKey = wfBillAliasKey;
        this.entryKey = entryKey;
        this.condtionKey = condtionKey;
        this.condtionDescKey = condtionDescKey;
        this.showHighCondition = showHighCondition;
    }

    /**
     * 构建条件字段信息，显示高级条件
     *
     * @param wfBillAliasKey 单据别名字段标识
     * @param entryKey 分录标识
     * @param condtionKey 条件字段标识
     * @param condtionDescKey 条件描述字段标识
     * @return 条件字段信息
     */
    public static FormConditionFilter build(String wfBillAliasKey, String entryKey, String condtionKey,
        String condtionDescKey) {
        return build(wfBillAliasKey, entryKey, condtionKey, condtionDescKey, true);
    }

    /**
     * 构建条件字段信息
     *
     * @param wfBillAliasKey 单据别名字段标识
     * @param entryKey 分录标识
     * @param condtionKey 条件字段标识
     * @param condtionDescKey 条件描述字段标识
     * @param showHighCondition 是否显示高级条件
     * @return 条件字段信息
     */
    public static FormConditionFilter build(String wfBillAliasKey, String entryKey, String condtionKey,
        String condtionDescKey, boolean showHighCondition) {
        return new FormConditionFilter(wfBillAliasKey, entryKey, condtionKey, condtionDescKey, showHighCondition);
    }

    public String getWfBillAliasKey() {
        return wfBillAliasKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getCondtionKey() {
        return condtionKey;
    }

    public String getCondtionDescKey() {
        return condtionDescKey;
    }

    /**
     * 条件描述大文本字段标识，存储条件的完整 json
     *
     * @return 条件描述字段标识 + "_tag"
     */
    public String getCondtionDescTagKey() {
        return condtionDescKey + TAG_SUFFIX;
    }

    public boolean isShowHighCondition() {
        return showHighCondition;
    }
}
