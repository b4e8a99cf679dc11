// Stands in for the platform's main entity type: finds a property of the entity or of its entries in the
// stand-in's entity metadata; its main organization field, properties and fields, and sub-entity types.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityMeta;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The main organization field, or null when the entity has none. */
    public String getMainOrg() {
        return EntityMeta.get(getName()).mainOrg;
    }

    /** The entity's own properties (its fields and entries) by name. */
    public Map<String, IDataEntityProperty> getProperties() {
        EntityMeta meta = EntityMeta.get(getName());
        Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
        for (String name : meta.fields.keySet()) {
            properties.put(name, () -> this);
        }
        for (EntityMeta entry : meta.entries.values()) {
            properties.put(entry.name, () -> this);
        }
        return properties;
    }

    /** Every field of the entity and of its entries by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(EntityMeta.get(getName()), this, fields);
        return fields;
    }

    /** The type of this entity limited to those fields (the stand-in's loads read every field). */
    public EntityType getSubEntityType(Set<String> fieldNames) {
        return new EntityType(getName());
    }

    private static void collect(EntityMeta meta, DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (String name : meta.fields.keySet()) {
            fields.put(name, () -> type);
        }
        for (EntityMeta entry : meta.entries.values()) {
            collect(entry, new EntryType(entry.name), fields);
        }
    }

    /** The property of that name on the entity or one of its entries, or null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        return find(EntityMeta.get(getName()), name, this);
    }

    private static IDataEntityProperty find(EntityMeta meta, String name, DynamicObjectType type) {
        if (meta.fields.containsKey(name) || meta.entries.containsKey(name)) {
            return () -> type;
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
