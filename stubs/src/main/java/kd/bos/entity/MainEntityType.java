// Stands in for the platform's main entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }
}
