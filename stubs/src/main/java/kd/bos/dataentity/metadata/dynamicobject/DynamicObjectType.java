// Stands in for the platform's data entity type: an entity (or entry) name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements Serializable, IDataEntityType {

    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
