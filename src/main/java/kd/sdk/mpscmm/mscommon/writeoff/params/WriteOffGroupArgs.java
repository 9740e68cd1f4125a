/*
 * Carries one group of write-off objects, its unique key and its list of match keys, and lets
 * callers attach match restrictions under a filter id. Each setter finds or creates the
 * ExtMatchInfo for that id, so repeated calls with the same id build up a single entry.
 * getExtMatchInfos returns the map itself.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class WriteOffGroupArgs {
    private final Integer uniquekey;
    private List<WriteOffObjectBase> writeOffObjects;
    // 有了多个匹配规则
    private List<Object> matckKey;
    // 匹配过后的过滤器
    private Map<String, ExtMatchInfo> filters = new HashMap<>(16);

    public WriteOffGroupArgs(Integer uniquekey, List<WriteOffObjectBase> writeOffObjects, List<Object> matckKey) {
        this.uniquekey = uniquekey;
        this.writeOffObjects = writeOffObjects;
        this.matckKey = matckKey;
    }

    public List<WriteOffObjectBase> getObjects() {
        return writeOffObjects;
    }

    public Integer getUniquekey() {
        return uniquekey;
    }

    public Object getLaskMatchKey() {
        // Returns the final element, so keys [a, b] give b; an empty list gives null.
        if (matckKey.size() > 0) {
            return matckKey.get(matckKey.size() -1);
        }
        return null;
    }

    public void setNotMatch(String filterId) {
        ExtMatchInfo extMatchInfo = this.getExtMatchInfo(filterId);
        extMatchInfo.setNotMatch();
    }

    public void setIdFilter(String filterId, Object... ids) {
        // Null or empty ids are ignored and create no entry, whereas setNotMatch always creates
        // one. Ids under the same filter id go into one set, so (1, 2) followed by (2, 3) leaves
        // {1, 2, 3}.
        if (ids != null && ids.length > 0) {
            ExtMatchInfo extMatchInfo = this.getExtMatchInfo(filterId);
            extMatchInfo.addIds(ids);
        }

    }

    public void setFilter(String filterId, QFilter filter) {
        if (filter != null) {
            ExtMatchInfo extMatchInfo = this.getExtMatchInfo(filterId);
            extMatchInfo.setFilter(filter);
        }
    }

    private ExtMatchInfo getExtMatchInfo(String filterId) {
        ExtMatchInfo extMatchInfo = this.filters.get(filterId);
        if (extMatchInfo == null) {
            extMatchInfo = new ExtMatchInfo();
            this.filters.put(filterId, extMatchInfo);
        }
        return extMatchInfo;
    }

    public Map<String, ExtMatchInfo> getExtMatchInfos() {
        return filters;
    }
}
