// Stands in for the platform's data entity serializer: the objects as Java serialization, Base64 text.
package kd.bos.servicehelper.util;

import java.util.Base64;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(DynamicObject[] objects, DynamicObjectType type) {
        return Base64.getEncoder().encodeToString(SerializationUtils.serialize(objects));
    }

    public static DynamicObject[] deserialize(String text, DynamicObjectType type) {
        return SerializationUtils.deserialize(Base64.getDecoder().decode(text));
    }
}
