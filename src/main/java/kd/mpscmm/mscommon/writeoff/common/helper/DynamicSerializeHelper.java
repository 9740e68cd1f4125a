/*
 * Converts arrays of DynamicObject to strings and back for a given entity type. The options drop
 * data-entity state, complex properties and type information but keep collection properties, so
 * deserializeTwo needs the matching EntityType to rebuild the objects.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.EntityType;

@Deprecated
public class DynamicSerializeHelper {

    public static String[] serializeTwo(DynamicObject[] dataEntities) {
        // Null or empty input returns null, not an empty array.
        if (dataEntities == null || dataEntities.length == 0) {
            return null;
        }
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeDataEntityState(false);
        option.setIncludeComplexProperty(false);
        option.setIncludeCollectionProperty(true);
        option.setIncludeType(false);
        String[] srcDataStrings = new String[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            srcDataStrings[i] = DataEntitySerializer.serializerToString(dataEntities[i], option);
        }
        return srcDataStrings;
    }

    public static DynamicObject[] deserializeTwo(EntityType entityType, String[] serializeBills) {
        // Output is aligned with the input by position, and a null array is not accepted, so a
        // null from serializeTwo must be checked first.
        DynamicObject[] srcDataEntities = new DynamicObject[serializeBills.length];
        for (int i = 0; i < serializeBills.length; i++) {
            srcDataEntities[i] = (DynamicObject) DataEntitySerializer.deSerializerFromString(serializeBills[i], entityType);
        }
        return srcDataEntities;
    }
}
