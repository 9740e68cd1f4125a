/*
 * Turns a dot-separated field path into display text in the current language. Each segment is
 * resolved to its display name against the bill entity, or against a referenced base-data entity,
 * and the names are rejoined with dots. Results are capped at 200 characters.
 */
package kd.mpscmm.mscommon.writeoff.common.trans;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

public class FieldFormTranslator extends AbstractFormTranslator
{
    public static FieldFormTranslator create(IDataModel model)
    {
        return new FieldFormTranslator(model, RequestContext.get().getLang().name());
    }

    protected FieldFormTranslator(IDataModel model, String langName)
    {
        super(model, langName);
    }

    @Override
    protected String translate(String langName, MainEntityType dt, String sourceValue)
    {
        // The exact path "id,entryid" gets a fixed phrase. The cal_costrecord_subentity entity
        // uses a different one.
        if ("id,entryid".equals(sourceValue))
        {
            if ("cal_costrecord_subentity".equals(dt.getName()))
            {
                return NounLang.bizIdAndBizEntryId();
            }
            return NounLang.idAndEntryId();
        }

        String[] splitKey = sourceValue.split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < splitKey.length; i++)
        {
            String curSplitKey = splitKey[i];
            // A segment that matches none of the cases below is kept as its raw text.
            String name = curSplitKey;
            if (builder.length() != 0)
            {
                builder.append(".");
            }
            IDataEntityProperty property = dt.findProperty(curSplitKey);
            // Fallback for a segment that is not on the bill entity: when the previous segment is
            // a base-data property, this segment is looked up on that property's base entity. For
            // "customer.name", "name" takes the base entity's display name. Only the segment
            // directly before is checked.
            if (property == null && i > 0)
            {
                IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
                if (preProperty instanceof BasedataProp)
                {
                    BasedataProp prop = (BasedataProp)preProperty;
                    MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                    IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
                    // The segment must exist on the base entity, because its display name is read
                    // without a null check.
                    name = baseProperty.getDisplayName().get(langName);
                }
                else if ("seq".equals(name))
                {
                    name = ResManager.loadKDString(".\u5E8F\u53F7", "EntityParseHelper_1",
                        "mpscmm-mscommon-writeoff");
                    name = name.replace(".", "");
                }
            }
            else if (property != null)
            {
                // An id segment in first position writes the EntityParseHelper_0 text and then the
                // EntityParseHelper_2 text with its leading dot kept, as a single label. In a
                // later position, the dot is stripped because the joining loop has already added
                // one.
                if ("id".equals(property.getName()))
                {
                    name = ResManager.loadKDString(".\u5185\u7801", "EntityParseHelper_2",
                        "mpscmm-mscommon-writeoff");
                    if (builder.length() == 0)
                    {
                        builder.append(ResManager.loadKDString("\u5355\u636E\u5934", "EntityParseHelper_0",
                            "mpscmm-mscommon-writeoff"));
                    }
                    else
                    {
                        name = name.replace(".", "");
                    }
                }
                else
                {
                    name = property.getDisplayName().get(langName);
                    // With no display name, zh_CN returns the whole original path untouched, and
                    // other languages fall back to the property key.
                    if (StringUtils.isEmpty(name))
                    {
                        if ("zh_CN".equals(langName))
                        {
                            return sourceValue;
                        }
                        name = property.getName();
                    }
                }
            }
            builder.append(name);
        }
        return builder.toString();
    }

    @Override
    protected int translateSize()
    {
        return 200;
    }
}
