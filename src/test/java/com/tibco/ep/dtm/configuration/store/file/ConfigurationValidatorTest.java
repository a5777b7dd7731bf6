/*
 * Checks ConfigurationValidator.validateJDBCFileAdapterSettings against one bad setting at a time.
 * settings binds an empty DerbyAdapterConfiguration and then forces the three connection fields by
 * reflection. rejects runs the validator and compares the exact message.
 */
package com.tibco.ep.dtm.configuration.store.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.store.file.Platform;
import com.typesafe.config.ConfigFactory;

import java.lang.reflect.Field;

import org.junit.Test;

/** The connection settings checks, in their order. */
public class ConfigurationValidatorTest {

    /**
     * Binding under group g and version 1 is why every expected message names g:1; the fields are
     * set by reflection afterwards so values no HOCON file would hold, such as null or a NUL
     * character, can be tried.
     */
    private static DerbyAdapterConfiguration settings(String databaseFile, String userName, String password) throws Exception {
        DerbyAdapterConfiguration settings = (DerbyAdapterConfiguration) Configuration.bind(Platform.KIND,
                ConfigFactory.parseString("DerbyAdapterConfiguration = { }").root(), "g", "1")[0];
        for (String[] field : new String[][] { { "databaseFile", databaseFile }, { "userName", userName },
            { "password", password } }) {
            Field declared = DerbyAdapterConfiguration.class.getDeclaredField(field[0]);
            declared.setAccessible(true);
            declared.set(settings, field[1]);
        }
        return settings;
    }

    private static void rejects(String message, JDBCFileAdapterSettings settings) {
        assertEquals(message, assertThrows(ConfigurationException.class,
                () -> ConfigurationValidator.validateJDBCFileAdapterSettings(settings)).getMessage());
    }

    @Test
    public void rejectsEachBadConnectionSettingAndPassesGoodOnes() throws Exception {
        // Each case breaks one field and leaves the others valid, so the order of the checks
        // shows: dbName before user, user before password.
        rejects("JDBCFileAdapterSettings are null", null);
        rejects("JDBCFileAdapterSettings g:1 has null dbName", settings(null, "", ""));
        rejects("JDBCFileAdapterSettings g:1 has empty dbName", settings("", "", ""));
        rejects("JDBCFileAdapterSettings g:1 has dbName that can not be converted into path:Nul character not allowed: a\0b",
                settings("a\0b", "", ""));
        rejects("JDBCFileAdapterSettings g:1 has null user", settings("db", null, ""));
        rejects("JDBCFileAdapterSettings g:1 has null password", settings("db", "", null));
        rejects("JDBCFileAdapterSettings g:1 has empty password but provided a user", settings("db", "user", ""));
        // An empty password passes when the user is empty too; only a non-empty user needs one.
        ConfigurationValidator.validateJDBCFileAdapterSettings(settings("db", "", ""));
        ConfigurationValidator.validateJDBCFileAdapterSettings(settings("db", "user", "secret"));
    }
}
