// Stands in for the platform's data entity: property values by name. A reference holds the loaded object (or,
// when set as name_id, its id); an entry holds a DynamicObjectCollection. Reading a dotted name follows
// references; name_id reads a reference's id.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityMeta;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        // Always the "id" value here, while the platform reads whichever property the type marks
        // as its primary key.
        return values.get("id");
    }

    /** Whether this object holds a value (maybe null) for the name. */
    public boolean containsProperty(String name) {
        // The platform instead asks whether the object's type defines the property, set or not.
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // An unknown name gives null in this stub, unlike the platform's DynamicObject, which
        // throws when its type has no such property.
        return null;
    }

    public void set(String name, Object value) {
        values.put(name.endsWith("_id") ? name.substring(0, name.length() - 3) : name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = idOf(get(name));
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue()
                : value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue()
                : value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value
                : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        return EntityMeta.isTrue(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
