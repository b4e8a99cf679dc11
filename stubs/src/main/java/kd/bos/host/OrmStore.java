// Stands in for the platform's ORM persistence: loads data entities (entries as collections, references as loaded
// objects), saves them (insert or update, entries rewritten) and deletes them, on the tables of the metadata.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class OrmStore {

    /** How many references deep a load follows; deeper references hold only their id. */
    private static final int REFERENCE_DEPTH = 2;

    private OrmStore() {
    }

    /** A new, unsaved data entity of that entity, with its entries empty and its text fields empty (not null). */
    public static DynamicObject newObject(String entityName) {
        EntityMeta meta = EntityMeta.get(entityName);
        DynamicObject object = newObject(new MainEntityType(entityName), meta);
        for (EntityMeta.Field field : meta.fields.values()) {
            if ("text".equals(field.type)) {
                object.set(field.name, "");
            }
        }
        return object;
    }

    private static DynamicObject newObject(DynamicObjectType type, EntityMeta meta) {
        DynamicObject object = new DynamicObject(type);
        for (EntityMeta entry : meta.entries.values()) {
            object.set(entry.name, new DynamicObjectCollection(new DynamicObjectType(entry.name)));
        }
        return object;
    }

    public static List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy) {
        return load(entityName, new OrmQuery(entityName).ids(filters, orderBy), REFERENCE_DEPTH, new HashMap<>());
    }

    /** The entities of those ids, in that order; ids with no row are left out. */
    public static List<DynamicObject> load(String entityName, List<?> ids) {
        return load(entityName, ids, REFERENCE_DEPTH, new HashMap<>());
    }

    private static List<DynamicObject> load(String entityName, List<?> ids, int depth, Map<String, DynamicObject> loaded) {
        EntityMeta meta = EntityMeta.get(entityName);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject object : readRows(meta, new MainEntityType(entityName), "fid", ids, depth, loaded, null)) {
            byId.put(object.getPkValue(), object);
        }
        readEntries(meta, byId, depth, loaded);
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject object = byId.get(((Number) id).longValue());
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    private static void readEntries(EntityMeta meta, Map<Object, DynamicObject> parents, int depth,
                                    Map<String, DynamicObject> loaded) {
        for (EntityMeta entry : meta.entries.values()) {
            if (parents.isEmpty()) {
                continue;
            }
            DynamicObjectType type = new DynamicObjectType(entry.name);
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            Map<DynamicObject, Object> parentIds = new IdentityHashMap<>();
            for (DynamicObject row : readRows(entry, type, entry.parentColumn(), new ArrayList<>(parents.keySet()),
                    depth, loaded, parentIds)) {
                parents.get(parentIds.get(row)).getDynamicObjectCollection(entry.name).add(row);
                rows.put(row.getPkValue(), row);
            }
            readEntries(entry, rows, depth, loaded);
        }
    }

    /** Reads the rows of one table level whose key column is in keys; an entry row's parent id goes to parentIds. */
    private static List<DynamicObject> readRows(EntityMeta meta, DynamicObjectType type, String keyColumn, List<?> keys,
                                                int depth, Map<String, DynamicObject> loaded,
                                                Map<DynamicObject, Object> parentIds) {
        StringBuilder sql = new StringBuilder("select * from ").append(meta.table).append(" where ").append(keyColumn)
                .append(" in (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')').append("entity".equals(meta.kind) ? "" : " order by fseq, " + meta.pkColumn());
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = Host.rows(sql.toString(), keys.toArray(), labels);
        List<DynamicObject> objects = new ArrayList<>();
        for (Object[] row : rows) {
            DynamicObject object = newObject(type, meta);
            object.set("id", row[labels.indexOf(meta.pkColumn())]);
            if (meta.parent != null) {
                parentIds.put(object, row[labels.indexOf(meta.parentColumn())]);
                object.set("seq", row[labels.indexOf("fseq")]);
            }
            for (EntityMeta.Field field : meta.fields.values()) {
                Object value = row[labels.indexOf(field.column.toLowerCase())];
                object.set(field.name, read(field, value, depth, loaded));
            }
            objects.add(object);
        }
        return objects;
    }

    private static Object read(EntityMeta.Field field, Object value, int depth, Map<String, DynamicObject> loaded) {
        if (value == null) {
            return null;
        }
        switch (field.type) {
            case "bool":
                return EntityMeta.isTrue(value);
            case "sref":
                DynamicObject keyed = new DynamicObject(new MainEntityType(field.refEntity));
                keyed.set("id", value);
                keyed.set("number", value);
                return keyed;
            case "ref":
                long id = ((Number) value).longValue();
                if (id == 0L) {
                    return null;
                }
                String key = field.refEntity + "#" + id;
                // a row too deep to load (not kept for a shallower read of it) or not there is held by its id,
                // which a save keeps
                DynamicObject reference = new DynamicObject(new MainEntityType(field.refEntity));
                reference.set("id", id);
                if (depth == 0) {
                    return reference;
                }
                if (!loaded.containsKey(key)) {
                    loaded.put(key, null);
                    List<DynamicObject> found = load(field.refEntity, Collections.singletonList(id), depth - 1, loaded);
                    loaded.put(key, found.isEmpty() ? reference : found.get(0));
                }
                return loaded.get(key);
            default:
                return value;
        }
    }

    /** Saves each entity: inserts it (with a new id) or updates it, and rewrites its entries. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityMeta meta = EntityMeta.get(object.getDataEntityType().getName());
            if (!assignId(object) && !Host.rows("select fid from " + meta.table + " where fid = ?",
                    new Object[]{object.getPkValue()}, null).isEmpty()) {
                update(meta, object);
                deleteEntries(meta, Collections.singletonList(object.getPkValue()));
            } else {
                insert(meta, object, null);
            }
            insertEntries(meta, object);
        }
    }

    /** Gives the object a new id when it has none (null or 0); tells whether it did. */
    private static boolean assignId(DynamicObject object) {
        Object id = object.getPkValue();
        if (id != null && ((Number) id).longValue() != 0L) {
            return false;
        }
        object.set("id", newId());
        return true;
    }

    private static void update(EntityMeta meta, DynamicObject object) {
        StringBuilder sql = new StringBuilder("update ").append(meta.table).append(" set ");
        List<Object> params = new ArrayList<>();
        for (EntityMeta.Field field : meta.fields.values()) {
            if (object.containsProperty(field.name)) {
                sql.append(params.isEmpty() ? "" : ", ").append(field.column).append(" = ?");
                params.add(write(field, object.get(field.name)));
            }
        }
        if (!params.isEmpty()) {
            params.add(object.getPkValue());
            Host.execute(sql.append(" where fid = ?").toString(), params.toArray());
        }
    }

    private static void insert(EntityMeta meta, DynamicObject object, Object parentId) {
        StringBuilder columns = new StringBuilder(meta.pkColumn());
        List<Object> params = new ArrayList<>();
        params.add(object.getPkValue());
        if (meta.parent != null) {
            columns.append(", ").append(meta.parentColumn()).append(", fseq");
            params.add(parentId);
            params.add(object.get("seq") == null ? 0 : object.get("seq"));
        }
        for (EntityMeta.Field field : meta.fields.values()) {
            if (object.containsProperty(field.name)) {
                columns.append(", ").append(field.column);
                params.add(write(field, object.get(field.name)));
            }
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        Host.execute("insert into " + meta.table + " (" + columns + ") values (" + marks + ")", params.toArray());
    }

    private static void insertEntries(EntityMeta meta, DynamicObject parent) {
        for (EntityMeta entry : meta.entries.values()) {
            int seq = 0;
            for (DynamicObject row : parent.getDynamicObjectCollection(entry.name)) {
                assignId(row);
                if (row.get("seq") == null) {
                    row.set("seq", ++seq);
                }
                insert(entry, row, parent.getPkValue());
                insertEntries(entry, row);
            }
        }
    }

    private static Object write(EntityMeta.Field field, Object value) {
        switch (field.type) {
            case "bool":
                return EntityMeta.isTrue(value);
            case "ref":
            case "sref":
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                return id == null ? ("sref".equals(field.type) ? null : 0L) : id;
            case "decimal":
                return value == null ? BigDecimal.ZERO : value;
            default:
                return value;
        }
    }

    /** Deletes the entities the filters match, with their entries; gives how many. */
    public static int delete(String entityName, QFilter[] filters) {
        EntityMeta meta = EntityMeta.get(entityName);
        List<Long> ids = new OrmQuery(entityName).ids(filters, null);
        deleteEntries(meta, ids);
        for (Long id : ids) {
            Host.execute("delete from " + meta.table + " where fid = ?", new Object[]{id});
        }
        return ids.size();
    }

    private static void deleteEntries(EntityMeta meta, List<?> parentIds) {
        for (EntityMeta entry : meta.entries.values()) {
            for (Object parentId : parentIds) {
                List<Object> rowIds = new ArrayList<>();
                for (Object[] row : Host.rows("select " + entry.pkColumn() + " from " + entry.table + " where "
                        + entry.parentColumn() + " = ?", new Object[]{parentId}, null)) {
                    rowIds.add(row[0]);
                }
                deleteEntries(entry, rowIds);
                Host.execute("delete from " + entry.table + " where " + entry.parentColumn() + " = ?", new Object[]{parentId});
            }
        }
    }

    /** A new id, from one sequence for every table. */
    public static long newId() {
        return ((Number) Host.rows("select nextval('kd_host_ids')", null, null).get(0)[0]).longValue();
    }
}
