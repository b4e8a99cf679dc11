// Stands in for the platform host's storage: one embedded H2 database (PostgreSQL mode) behind every DBRoute.
// Its JDBC URL is the system property kd.host.jdbc.url, an in-memory database by default. The tables that the
// entity metadata names are made at start, and the app's preset data (metadata/cal.data.sql) is put in. It also
// reads the settings resources that the app ships.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;

public final class Host {

    public static final String JDBC_URL_PROPERTY = "kd.host.jdbc.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:cal;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

    private static final String PRESET_DATA = "metadata/cal.data.sql";

    private static JdbcConnectionPool pool;

    private Host() {
    }

    /** Starts the stand-in: opens the database and makes every table the metadata names. */
    public static synchronized void start() {
        if (pool != null) {
            return;
        }
        pool = JdbcConnectionPool.create(System.getProperty(JDBC_URL_PROPERTY, DEFAULT_URL), "sa", "");
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create sequence if not exists kd_host_ids start with 1000000");
            for (String ddl : EntityMeta.createTableStatements()) {
                statement.execute(ddl);
            }
            InputStream data = Host.class.getClassLoader().getResourceAsStream(PRESET_DATA);
            if (data != null) {
                runScript(new String(data.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (SQLException | IOException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** Runs each statement of an SQL script (statements end with ';' at a line end; "--" lines are left out). */
    public static void runScript(String text) {
        StringBuilder sql = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        for (String statement : sql.toString().split(";\\s*\n")) {
            if (!statement.trim().isEmpty()) {
                execute(statement.trim().replaceAll(";$", ""), null);
            }
        }
    }

    /** The settings of every copy of that resource on the class path (UTF-8); none when there is no copy. */
    public static Properties settings(String resource) {
        Properties settings = new Properties();
        try {
            for (URL url : Collections.list(Host.class.getClassLoader().getResources(resource))) {
                try (InputStream in = url.openStream()) {
                    settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }

    static Connection connection() throws SQLException {
        start();
        return pool.getConnection();
    }

    /** Runs one statement and gives the count of rows it changed. */
    public static int execute(String sql, Object[] params) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage() + " : " + sql);
        }
    }

    /** Runs one statement once for each parameter row. */
    public static void executeBatch(String sql, List<Object[]> paramRows) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramRows) {
                bind(statement, params);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage() + " : " + sql);
        }
    }

    /** Runs a query; the columns are named by the query's own labels. */
    public static DataSet query(String sql, Object[] params) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = rows(sql, params, labels);
        return new DataSet(labels, rows);
    }

    /** Runs a query and gives its rows; the column labels go into labels when it is not null. */
    static List<Object[]> rows(String sql, Object[] params, List<String> labels) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                int count = metaData.getColumnCount();
                for (int i = 1; labels != null && i <= count; i++) {
                    labels.add(metaData.getColumnLabel(i).toLowerCase());
                }
                List<Object[]> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new KDException(e, e.getMessage() + " : " + sql);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof Character) {
                value = value.toString();
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            statement.setObject(i + 1, value);
        }
    }
}
