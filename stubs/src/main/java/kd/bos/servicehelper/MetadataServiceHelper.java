// Stands in for the platform's metadata service: entity types from the stand-in's entity metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.EntityMeta;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        EntityMeta.get(entityName);
        return new MainEntityType(entityName);
    }
}
