/*
 * Helpers shared by the tests. startEngine sets the node and engine names and starts the component
 * notifier. database gives an emptied folder path, which derbyStore places in a configuration body
 * built from type entries; load writes that body to a file with name, version and kind and loads
 * it as a Version. Stores are then named by "name:version". inTransaction runs work in a platform
 * transaction and passes its exceptions out, byKey queries one object by key, and rows, columns
 * and execute open the same folder over JDBC.
 */
package com.tibco.ep.dtm.store.file;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Plays the platform's part for the tests as the example does: engines, store configurations
 * written as HOCON text, transactions and key queries; and reads the database over JDBC.
 */
public final class Platform {

    /**
     * Written as the type of every configuration file that load produces.
     */
    public static final String KIND = "com.tibco.ep.dtm.configuration.store.file";

    private Platform() {
    }

    public static Notifier startEngine(String engineName) throws Exception {
        // These are process-wide properties, so they are set again just before each start. The
        // node name is fixed at "test-node", which EnginesTest queries.
        System.setProperty("com.kabira.platform.node.name", "test-node");
        System.setProperty("com.kabira.platform.engine.name", engineName);
        return Notifier.start(ComponentNotifier.class);
    }

    /** A class rule that starts an engine before a class's tests and stops it after them. */
    public static ExternalResource engine(String engineName) {
        return new ExternalResource() {
            // Holds the notifier started in before, so that after stops the same one.
            private Notifier engine;

            @Override
            protected void before() throws Exception {
                engine = startEngine(engineName);
            }

            @Override
            protected void after() {
                Notifier.stop(engine);
            }
        };
    }

    /** A new, empty database folder under target/. */
    public static String database(String name) throws IOException {
        Path path = Paths.get("target", "test-dbs", name);
        // Reverse order puts each child path before its parent, so every folder is already empty
        // when it is deleted. The folder itself is removed too, and jdbc creates it again through
        // create=true.
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        return path.toString();
    }

    public static String derbyStore(String database, String storeSettings, String typeSettings) {
        // For example, derbyStore("d", "", type(Item.class, "")) nests databaseFile = "d", empty
        // storeSettings, and an Item entry under typeSettings. The pieces are inserted as they
        // are, so quotes inside them are not escaped.
        return "DerbyStore = {\n databaseConnection = { databaseFile = \"" + database + "\" }\n storeSettings = { "
                + storeSettings + " }\n typeSettings = { " + typeSettings + " }\n}\n";
    }

    public static String type(Class<?> type, String recordSettings) {
        // The class name is quoted because its dots would otherwise be read by HOCON as a path.
        // Entries end in a newline so several can be concatenated.
        return "\"" + type.getName() + "\" = { " + recordSettings + " }\n";
    }

    /** Loads a configuration of the store's kind whose configuration object holds the text given. */
    public static Version load(String name, String version, String configuration) throws IOException, ConfigurationException {
        // One file per name and version. An existing file is overwritten, so reloading the same
        // pair replaces its text.
        Path file = Paths.get("target", "test-configs", name + "-" + version + ".conf");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "name = \"" + name + "\"\nversion = \"" + version + "\"\ntype = \"" + KIND
                + "\"\nconfiguration = {\n" + configuration + "}\n");
        // Only loads the Version; the tests show its adapter left in INITIAL until activation.
        return Version.load(file.toFile());
    }

    public static Version activate(String name, String version, String configuration) throws Exception {
        Version result = load(name, version, configuration);
        // If activation throws, the loaded Version is not returned to the caller.
        result.activate();
        return result;
    }

    public static void inTransaction(Runnable work) {
        inTransaction(new Transaction.Properties(), work);
    }

    public static void inTransaction(Transaction.Properties properties, Runnable work) {
        // Exceptions thrown by the work leave execute, which is what lets tests assertThrows
        // through inTransaction.
        new Transaction("test") {
            @Override
            protected void run() {
                work.run();
            }
        }.execute(properties);
    }

    public static <T> T inTransaction(Callable<T> work) {
        // A list holds the value because the lambda cannot assign a local variable.
        List<T> result = new ArrayList<>();
        inTransaction(() -> {
            try {
                result.add(work.call());
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged so tests can assert their type.
                // Checked ones are wrapped because a Runnable cannot throw them.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    public static <T> T byKey(Class<T> type, String keyName, String fieldName, Object value) {
        // A query on the one field given. getSingleResult takes a read lock on the object found.
        KeyQuery<T> query = new KeyManager<T>().createKeyQuery(type, keyName);
        KeyFieldValueList values = new KeyFieldValueList();
        values.add(fieldName, value);
        query.defineQuery(values);
        return query.getSingleResult(LockMode.READLOCK);
    }

    public static Connection jdbc(String database) throws SQLException {
        // create=true makes the database if it is missing. Each call opens a new connection, which
        // callers close with try-with-resources.
        return DriverManager.getConnection("jdbc:derby:" + database + ";create=true");
    }

    /** Each row of the query as its column values joined by ",". */
    public static List<String> rows(String database, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = jdbc(database); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                // JDBC columns are numbered from 1, and String.valueOf turns a null value into
                // "null".
                for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                    values.add(String.valueOf(resultSet.getObject(column)));
                }
                rows.add(String.join(",", values));
            }
        }
        return rows;
    }

    /** Each column of the table as its name, type name and size, in order. */
    public static List<String> columns(String database, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Connection connection = jdbc(database);
                ResultSet column = connection.getMetaData().getColumns(null, null, table, "%")) {
            while (column.next()) {
                columns.add(column.getString("COLUMN_NAME") + " " + column.getString("TYPE_NAME") + " "
                        + column.getInt("COLUMN_SIZE"));
            }
        }
        return columns;
    }

    public static void execute(String database, String... statements) throws SQLException {
        // Runs the statements in order on one connection, and stops at the first that throws.
        try (Connection connection = jdbc(database); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** The table name of a managed type. */
    public static String table(Class<?> type) {
        // Upper-cased because Derby keeps unquoted identifiers in upper case, which getColumns
        // must match.
        return SQLHelper.getSQLSafeName(type.getName()).toUpperCase();
    }
}
