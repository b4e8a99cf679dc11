// Stands in for the platform's data entity serializer: the objects as Java serialization, Base64 text.
package kd.bos.servicehelper.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(DynamicObject[] objects, DynamicObjectType type) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(objects);
        } catch (IOException e) {
            throw new KDException(e, "cannot serialize " + type.getName() + ": " + e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static DynamicObject[] deserialize(String text, DynamicObjectType type) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (DynamicObject[]) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, "cannot deserialize " + type.getName() + ": " + e);
        }
    }
}
