// Stands in for the platform's entity metadata: read from the plain text files metadata/bos.entities (other apps'
// entities) and metadata/cal.entities (the app's own). One line a part, nesting by indentation:
//   entity <name> <table>              an entity; its rows are keyed fid
//     <field> <type> [<refEntity>] [col=<column>] [mainorg]
//                                      type: text, int, long, decimal, date, bool, ref (column f<field>id),
//                                      sref (a reference by a text key such as a form number, column f<field>id);
//                                      mainorg: the entity's main organization field
//     <entry> entry <table>            an entry: rows keyed fentryid, parent fid
//       <subentry> subentry <table>    a sub-entry: rows keyed fdetailid, parent fentryid
//   sub <name> <entity>                a sub-entity sharing another entity's tables
//   table <name> (<columns>)           a plain table of the app's own
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EntityMeta {

    private static final String[] FILES = {"metadata/bos.entities", "metadata/cal.entities"};
    private static final Map<String, EntityMeta> ENTITIES = new LinkedHashMap<>();
    private static final List<String> TABLES = new ArrayList<>();

    public final String name;
    public final String table;
    /** entity, entry or subentry */
    public final String kind;
    public final EntityMeta parent;
    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();
    /** The main organization field, or null. */
    public String mainOrg;

    public static final class Field {
        public final String name;
        public final String type;
        public final String column;
        public final String refEntity;

        Field(String name, String type, String column, String refEntity) {
            this.name = name;
            this.type = type;
            this.column = column;
            this.refEntity = refEntity;
        }
    }

    private EntityMeta(String name, String table, String kind, EntityMeta parent) {
        this.name = name;
        this.table = table;
        this.kind = kind;
        this.parent = parent;
    }

    /** Whether a flag value (a Boolean, a number, "1" or "true") is set. */
    public static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** The key column of this level's rows. */
    public String pkColumn() {
        return "entity".equals(kind) ? "fid" : "entry".equals(kind) ? "fentryid" : "fdetailid";
    }

    /** The column that holds the parent row's key. */
    public String parentColumn() {
        return parent == null ? null : parent.pkColumn();
    }

    public static synchronized EntityMeta get(String entityName) {
        ensureLoaded();
        EntityMeta meta = ENTITIES.get(entityName);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityName);
        }
        return meta;
    }

    /** The DDL of every table that the metadata names. */
    static synchronized List<String> createTableStatements() {
        ensureLoaded();
        List<String> ddl = new ArrayList<>();
        Map<String, EntityMeta> seen = new LinkedHashMap<>();
        for (EntityMeta meta : ENTITIES.values()) {
            addTables(meta, seen, ddl);
        }
        for (String table : TABLES) {
            ddl.add("create table if not exists " + table);
        }
        return ddl;
    }

    private static void ensureLoaded() {
        if (ENTITIES.isEmpty() && TABLES.isEmpty()) {
            for (String file : FILES) {
                read(file);
            }
        }
    }

    private static void addTables(EntityMeta meta, Map<String, EntityMeta> seen, List<String> ddl) {
        if (seen.put(meta.table, meta) != null) {
            return;
        }
        StringBuilder sql = new StringBuilder("create table if not exists ").append(meta.table).append(" (")
                .append(meta.pkColumn()).append(" bigint not null primary key");
        if (meta.parent != null) {
            sql.append(", ").append(meta.parentColumn()).append(" bigint default 0");
        }
        if (!"entity".equals(meta.kind)) {
            sql.append(", fseq int default 0");
        }
        for (Field field : meta.fields.values()) {
            sql.append(", ").append(field.column).append(' ').append(sqlType(field.type));
        }
        ddl.add(sql.append(')').toString());
        for (EntityMeta entry : meta.entries.values()) {
            addTables(entry, seen, ddl);
        }
    }

    private static String sqlType(String type) {
        switch (type) {
            case "int":
                return "int default 0";
            case "long":
            case "ref":
                return "bigint default 0";
            case "decimal":
                return "numeric(23,10) default 0";
            case "date":
                return "timestamp";
            case "bool":
                return "char(1) default '0'";
            case "text":
            case "sref":
                return "varchar";
            default:
                throw new IllegalArgumentException("unknown field type " + type);
        }
    }

    private static void read(String file) {
        InputStream in = EntityMeta.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            List<EntityMeta> levels = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                int depth = (line.length() - line.stripLeading().length()) / 2;
                String[] words = text.split("\\s+");
                if (depth == 0) {
                    levels.clear();
                    if ("entity".equals(words[0])) {
                        EntityMeta meta = new EntityMeta(words[1], words[2], "entity", null);
                        ENTITIES.put(meta.name, meta);
                        levels.add(meta);
                    } else if ("sub".equals(words[0])) {
                        ENTITIES.put(words[1], ENTITIES.get(words[2]));
                    } else if ("table".equals(words[0])) {
                        TABLES.add(text.substring("table".length()).trim());
                    }
                    continue;
                }
                EntityMeta owner = levels.get(depth - 1);
                while (levels.size() > depth) {
                    levels.remove(levels.size() - 1);
                }
                if ("entry".equals(words[1]) || "subentry".equals(words[1])) {
                    EntityMeta entry = new EntityMeta(words[0], words[2], words[1], owner);
                    owner.entries.put(entry.name, entry);
                    levels.add(entry);
                    continue;
                }
                String refEntity = null;
                String column = "f" + words[0] + (words[1].endsWith("ref") ? "id" : "");
                for (int i = 2; i < words.length; i++) {
                    if (words[i].startsWith("col=")) {
                        column = words[i].substring(4);
                    } else if ("mainorg".equals(words[i])) {
                        owner.mainOrg = words[0];
                    } else {
                        refEntity = words[i];
                    }
                }
                owner.fields.put(words[0], new Field(words[0], words[1], column, refEntity));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
