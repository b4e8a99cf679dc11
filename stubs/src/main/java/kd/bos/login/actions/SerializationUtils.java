// Stands in for the platform's JSON serialization utilities: those of kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.login.actions;

public final class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {

    private SerializationUtils() {
    }
}
