// Stands in for the platform's entity metadata cache: entity types from the stand-in's entity metadata.
package kd.bos.entity;

import kd.bos.servicehelper.MetadataServiceHelper;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return MetadataServiceHelper.getDataEntityType(entityName);
    }
}
