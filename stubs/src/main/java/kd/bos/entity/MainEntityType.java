// Stands in for the platform's main entity type: finds a property of the entity or of its entries in the
// stand-in's entity metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityMeta;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The property of that name on the entity or one of its entries, or null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        return find(EntityMeta.get(getName()), name, this);
    }

    private static IDataEntityProperty find(EntityMeta meta, String name, DynamicObjectType type) {
        if (meta.fields.containsKey(name)) {
            return new IDataEntityProperty() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public DynamicObjectType getParent() {
                    return type;
                }
            };
        }
        for (EntityMeta entry : meta.entries.values()) {
            IDataEntityProperty found = find(entry, name, new EntryType(entry.name));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
