package kd.mpscmm.mscommon.writeoff.form.entity;

/**
 * <p>
 * 表单上公式字段的相关标识
 * </p>
 * 公式字段点击后打开公式编辑器（botp_formula），编辑结果写回：
 * <ul>
 * <li>公式字段：公式的保存格式（exprDesc）</li>
 * <li>公式文本字段：展示的表达式</li>
 * <li>公式文本大文本字段（公式文本字段标识 + "_tag"）：公式的完整 json</li>
 * </ul>
 *
 */
public class FormFormula {

    /**
     * 大文本字段标识后缀
     */
    private static final String TAG_SUFFIX = "_tag";

    /**
     * 单据别名字段标识（取公式所属单据）
     */
    private final String wfBillAliasKey;

    /**
     * 公式字段所在分录标识
     */
    private final String entryKey;

    /**
     * 公式字段标识
     */
    private final String formulaKey;

    /**
     * 公式文本字段标识
     */
    private final String formulaTextKey;

    private FormFormula(String wfBillAliasKey, String entryKey, String formulaKey, String formulaTextKey) {
        this.wfBillAliasKey = wfBillAliasKey;
        this.entryKey = entryKey;
        this.formulaKey = formulaKey;
        this.formulaTextKey = formulaTextKey;
    }

    /**
     * 构建公式字段信息
     *
     * @param wfBillAliasKey 单据别名字段标识
     * @param entryKey 分录标识
     * @param formulaKey 公式字段标识
     * @param formulaTextKey 公式文本字段标识
     * @return 公式字段信息
     */
    public static FormFormula build(String wfBillAliasKey, String entryKey, String formulaKey,
        String formulaTextKey) {
        return new FormFormula(wfBillAliasKey, entryKey, formulaKey, formulaTextKey);
    }

    public String getWfBillAliasKey() {
        return wfBillAliasKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public String getFormulaTextKey() {
        return formulaTextKey;
    }

    /**
     * 公式文本大文本字段标识，存储公式的完整 json
     *
     * @return 公式文本字段标识 + "_tag"
     */
    public String getFormulaTextTagKey() {
        return formulaTextKey + TAG_SUFFIX;
    }
}
