/*
 * Checks that building a MetaContainer rejects bad store settings and bad managed types, each with
 * an exact ConfigurationException message. The store helpers parse HOCON text, bind it under the
 * name "g" and version "1", which is where "g:1" in every message comes from, and take the first
 * bound setting. The proxied variant keeps the real settings but has one AdapterSettings getter
 * answer a chosen number, so adapter limits can be lowered without configuring them. Tests move
 * through policy and adapter checks, record and key limits, type and field names, and then the
 * choice of identity key and the check of ignored query keys.
 */
package com.tibco.ep.dtm.store.file.meta;

import static com.tibco.ep.dtm.store.file.Platform.derbyStore;
import static com.tibco.ep.dtm.store.file.Platform.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.store.file.AdapterSettings;
import com.tibco.ep.dtm.configuration.store.file.StoreSettings;
import com.tibco.ep.dtm.store.file.Item;
import com.tibco.ep.dtm.store.file.Platform;
import com.typesafe.config.ConfigFactory;

import java.io.Serializable;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The checks that a store's settings and managed types pass before its adapter is built. */
public class MetaContainerTest {

    /**
     * Two unique, immutable keys, so there is more than one default identity key and
     * identityKeyName has to name one; data and value serve as binary fields in the field-size
     * cases.
     */
    @Managed
    @KeyList(keys = { @Key(name = "ByA", fields = { "a" }, unique = true, ordered = false, mutable = false),
            @Key(name = "ByAB", fields = { "a", "b" }, unique = true, ordered = false, mutable = false) })
    static class TwoIds {
        int a;
        int b;
        byte[] data;
        Serializable value;
    }

    /**
     * The only key is neither unique nor immutable, so there is no valid default identity key.
     */
    @Managed
    @Key(name = "ByA", fields = { "a" }, unique = false, ordered = true, mutable = true)
    static class NoId {
        int a;
    }

    private static final String ITEM = Item.class.getName();
    private static final String TWO_IDS = TwoIds.class.getName();

    private static StoreSettings store(String configuration) throws ConfigurationException {
        // bind returns an array; the first element is taken as this store's settings.
        return (StoreSettings) Configuration.bind(Platform.KIND, ConfigFactory.parseString(configuration).root(), "g", "1")[0];
    }

    private static StoreSettings store(String storeSettings, String typeSettings) throws ConfigurationException {
        return store(derbyStore("target/meta", storeSettings, typeSettings));
    }

    /** The store, with one adapter maximum answered by the value given. */
    private static StoreSettings store(String maximum, long value, String typeSettings) throws ConfigurationException {
        StoreSettings store = store("", typeSettings);
        AdapterSettings real = store.getAdapterSettings();
        AdapterSettings adapter = (AdapterSettings) Proxy.newProxyInstance(AdapterSettings.class.getClassLoader(),
                new Class<?>[] { AdapterSettings.class },
                (proxy, method, arguments) -> method.getName().equals(maximum) ? value : method.invoke(real, arguments));
        return (StoreSettings) Proxy.newProxyInstance(StoreSettings.class.getClassLoader(), new Class<?>[] { StoreSettings.class },
                (proxy, method, arguments) -> method.getName().equals("getAdapterSettings") ? adapter
                        : method.invoke(store, arguments));
    }

    private static MetaContainer container(StoreSettings store) throws ConfigurationException {
        return new MetaContainer(store, new JDBCRecordMetaFactory());
    }

    /**
     * assertEquals compares the whole message, so a change to spacing or wording in any message
     * fails these tests.
     */
    private static void rejects(String message, ThrowingRunnable build) {
        assertEquals(message, assertThrows(ConfigurationException.class, build).getMessage());
    }

    @Test
    public void checksThePolicyAndTheAdapterOnTheirOwnAndAgainstEachOther() {
        // With only one of the two blocks present, the missing side is reported as null before any
        // value is looked at.
        rejects("PolicySettings are null", () -> container(store("DerbyStore = { databaseConnection = { } }")));
        rejects("AdapterSettings are null", () -> container(store("DerbyStore = { storeSettings = { } }")));
        String invalid = "PolicySettings g:1 has invalid ";
        // Zero lengths and the DEFAULT strategy or policy are not accepted as store-wide defaults.
        rejects(invalid + "defaultBinaryLength setting of 0", () -> container(store("defaultBinaryLength = 0", "")));
        rejects(invalid + "defaultCharacterLength setting of 0", () -> container(store("defaultCharacterLength = 0", "")));
        rejects(invalid + "defaultSerializationStrategy setting of DEFAULT",
                () -> container(store("defaultSerializationStrategy = DEFAULT", "")));
        rejects(invalid + "defaultChildClassPolicy setting of DEFAULT", () -> container(store("defaultChildClassPolicy = DEFAULT", "")));
        // Only the proxied maximum is 0; every other adapter value stays real, so this check is
        // the only one that fails.
        rejects("AdapterSettings g:1 has maximum binary length less than 1",
                () -> container(store("getMaximumBinaryLength", 0, "")));
        // 32673 is above the adapter's maximum for both binary and character lengths, so each
        // default is rejected against the adapter.
        rejects("PolicySettings default binary length exceeds Adaptersettings maximum binary length in g:1",
                () -> container(store("defaultBinaryLength = 32673", "")));
        rejects("PolicySettings default character length exceeds Adaptersettings maximum character length in g:1",
                () -> container(store("defaultCharacterLength = 32673", "")));
        // PERSIST and STRING are valid values in themselves but not supported by this adapter.
        rejects("PolicySettings defaultChildClassPolicy is not supported by Adaptersettings in g:1",
                () -> container(store("defaultChildClassPolicy = PERSIST", "")));
        rejects("PolicySettings defaultSerializationStrategy is not supported by Adaptersettings in g:1",
                () -> container(store("defaultSerializationStrategy = STRING", "")));
    }

    @Test
    public void checksRecordsAndTheirKeysAgainstTheAdapterLimits() throws Exception {
        // The same limits are checked again for each record's own settings, with the type name in
        // the message.
        rejects("RecordSettings " + ITEM + " default binary length exceeds Adaptersettings maximum binary length in g:1",
                () -> container(store("", type(Item.class, "binaryLength = 32673"))));
        rejects("RecordSettings " + ITEM + " default character length exceeds Adaptersettings maximum character length in g:1",
                () -> container(store("", type(Item.class, "characterLength = 32673"))));
        rejects("RecordSettings " + ITEM + " child class policy not supported by AdapterSettings in g:1",
                () -> container(store("", type(Item.class, "childClassPolicy = PERSIST"))));
        // Item has four fields, the four columns in the SQL tests, so a maximum of 3 fails.
        rejects("TypeName \"" + ITEM + "\" in g:1 has more fields than the adapter supports",
                () -> container(store("getMaximumFieldsPerObject", 3, type(Item.class, ""))));
        // Naming ByA as identity key gets TwoIds past the identity check, so the two-field ByAB
        // key meets the limit of 1.
        rejects("Key \"ByAB\" for TypeName \"" + TWO_IDS + "\" in g:1 has more index fields than the adapter supports",
                () -> container(store("getMaximumFieldsPerIndex", 1, type(TwoIds.class, "identityKeyName = ByA"))));
        rejects("TypeName \"" + ITEM + "\" in g:1 has more keys than the adapter supports",
                () -> container(store("getMaximumIndexsPerObject", 2, type(Item.class, ""))));
        // Ignoring ByQuantity brings Item from three keys to two, which a maximum of 2 accepts, so
        // no exception is expected here.
        container(store("getMaximumIndexsPerObject", 2, type(Item.class, "ignoreQueryKeys = [ByQuantity]")));
        // Two persisted types against a maximum of 1.
        rejects("Store Settings g:1 defines more persisted Object types than adapter supports", () -> container(
                store("getMaximumObjectTypesPerContainer", 1, type(Item.class, "") + type(TwoIds.class, "identityKeyName = ByA"))));
    }

    @Test
    public void checksTypeNamesAndFieldSettings() {
        // The message ends with the name again, after the colon.
        rejects("No class definition found for typeName \"no.Such\" in g:1: no.Such",
                () -> container(store("", "\"no.Such\" = { }")));
        rejects("TypeName java.lang.String is not a Managed type in g:1", () -> container(store("", type(String.class, ""))));
        rejects("TypeName is empty in g:1", () -> container(store("", "\"\" = { }")));
        // The message ends with ": " followed by nothing.
        rejects("\"nope\" FieldName is invalid in g:1:" + ITEM + ": ",
                () -> container(store("", type(Item.class, "fieldSettings = { nope = { size = 1 } }"))));
        String field = "FieldSettings \"%s\" for RecordSettings \"" + TWO_IDS + "\" in g:1 %s";
        // Each row holds a field, its setting and the expected message tail; the format puts the
        // field in the first %s and the tail in the second.
        String[][] cases = { { "value", "serializationStrategy = CLOB", "has serialization strategy that is not supported by the adapter" },
            { "value", "size = -1", "has negative binary size" },
            { "data", "size = 32673", "has binary size that exceeds adapter maximum binary length" } };
        for (String[] fieldSettingAndMessage : cases) {
            rejects(String.format(field, fieldSettingAndMessage[0], fieldSettingAndMessage[2]), () -> container(store("",
                    type(TwoIds.class, "identityKeyName = ByA, fieldSettings = { " + fieldSettingAndMessage[0] + " = { "
                            + fieldSettingAndMessage[1] + " } }"))));
        }
        String itemField = "FieldSettings \"name\" for RecordSettings \"" + ITEM + "\" in g:1 ";
        // name is a character field, so the size checks use the character wording and the
        // character maximum.
        rejects(itemField + "has negative character size",
                () -> container(store("", type(Item.class, "fieldSettings = { name = { size = -1 } }"))));
        rejects(itemField + "has character size that exceeds adapter maximum character length",
                () -> container(store("", type(Item.class, "fieldSettings = { name = { size = 32673 } }"))));
    }

    @Test
    public void choosesTheIdentityKeyAndChecksIgnoredQueryKeys() throws Exception {
        // ByQuantity is not unique and ByName is mutable, as the rejections below show, which
        // leaves ById as Item's only valid default.
        assertEquals("ById", container(store("", type(Item.class, ""))).getRecordMeta(ITEM).getIdentityKey().getName());
        // These messages have two spaces after "g:1", and the exact match depends on that.
        String named = "RecordSettings " + ITEM + " in g:1  defines identity key name ";
        rejects(named + "\"Nope\" but no key exists with that name",
                () -> container(store("", type(Item.class, "identityKeyName = Nope"))));
        rejects(named + "\"ByQuantity\" but key is not unique",
                () -> container(store("", type(Item.class, "identityKeyName = ByQuantity"))));
        rejects(named + "\"ByName\" but key is mutable", () -> container(store("", type(Item.class, "identityKeyName = ByName"))));
        rejects("RecordSettings " + TWO_IDS + " in g:1  identity key name is required because more than one valid default exists",
                () -> container(store("", type(TwoIds.class, ""))));
        rejects("RecordSettings " + NoId.class.getName() + " in g:1  identity key name is required because no valid default exists",
                () -> container(store("", type(NoId.class, ""))));
        rejects("RecordSettings " + ITEM + " in g:1  defines ignoredQueryKey \"Nope\" but no key exists with that name",
                () -> container(store("", type(Item.class, "ignoreQueryKeys = [Nope]"))));
        // With buildQueryNotifiers false, an unknown name in ignoreQueryKeys is accepted, so this
        // build is expected to succeed.
        container(store("", type(Item.class, "ignoreQueryKeys = [Nope], buildQueryNotifiers = false")));
    }
}
