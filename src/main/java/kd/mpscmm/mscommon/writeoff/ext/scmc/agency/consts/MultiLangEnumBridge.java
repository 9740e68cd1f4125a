/*
 * Stores a default text with its resource id and project key, and looks the text up through
 * ResManager on every loadKDString() call, so the result follows the language current at call
 * time.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存默认文本、资源id和资源所属项目，取名称时按当前语言加载。
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
