// Stands in for the platform's entity type (a main entity type, or a sub-entity type of some of its fields).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }
}
