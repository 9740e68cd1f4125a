/*
 * Converts a comma-separated list of operation keys into the operations' names in the current
 * language, using the operations registered for the entity. The names are joined with commas and
 * keep the default 1024-character cap.
 */
package kd.mpscmm.mscommon.writeoff.common.trans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang.StringUtils;

public class OpNameFormTranslator extends AbstractFormTranslator
{

    public static OpNameFormTranslator create(IDataModel model)
    {
        return new OpNameFormTranslator(model, RequestContext.get().getLang().name());
    }

    protected OpNameFormTranslator(IDataModel model, String langName)
    {
        super(model, langName);
    }

    @Override
    protected String translate(String langName, MainEntityType dt, String sourceValue)
    {
        // The key-to-names map is rebuilt from the entity's operation list on every call.
        Map<String, Map<String, String>> opDesc = new HashMap<>(16);
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(dt.getName());
        for (Map<String, Object> op : ops)
        {
            String key = (String) op.get("key");
            Map<String,String> obj = (Map<String,String>) op.get("name");
            // If a key occurs twice, the later entry overwrites the earlier one.
            opDesc.put(key, obj);
        }
        List<String> filterOp = Arrays.asList(sourceValue.split(","));
        List<String> transOps = new ArrayList<>(16);
        // Keys that are unknown, or that have no name in this language, are dropped without
        // notice. For "save,x", only save's name comes back. If nothing matches, the result is an
        // empty string.
        for (String op : filterOp)
        {
            Map<String, String> opInfo = opDesc.get(op);
            if (opInfo != null)
            {
                String transOp = opInfo.get(langName);
                if (transOp != null)
                {
                    transOps.add(transOp);
                }
            }
        }
        return StringUtils.join(transOps, ',');
    }
}
