/*
 * Holds the Derby adapter's connection settings and reports its capabilities and limits, which are
 * constants rather than configured values. The default connection values pass
 * ConfigurationValidator: the path is non-empty and parses, and an empty user needs no password.
 */
package com.tibco.ep.dtm.configuration.store.file;

public final class DerbyAdapterConfiguration extends StoreConfiguration
implements JDBCFileAdapterSettings {

    private String databaseFile = "./dbs/derby/derbydb";
    private String userName = "";
    private String password = "";

    @Override
    public String getDbName() {
        return databaseFile;
    }


    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUser() {
        return userName;
    }

    @Override
    public boolean supportsChildPolicy(ChildClassPolicy policy) {
        // Only IGNORE is supported; PERSIST, DEFAULT and a null policy all return false, because
        // IGNORE.equals(null) is false and does not throw.
        return (ChildClassPolicy.IGNORE.equals(policy));
    }

    @Override
    public boolean supportsSerializationStrategy(SerializationStrategy strategy) {
        // Only BINARY and BLOB are accepted; a null strategy throws NullPointerException from the
        // switch.
        switch (strategy) {
        case BINARY:
        case BLOB:
            return true;
        case CLOB:
        case STRING:
        case DEFAULT:
        default:
            return false;
        }
    }

    @Override
    public long getMaximumBinaryLength() {
        return 32672L;
    }

    @Override
    public long getMaximumFieldsPerIndex() {
        return 16L;
    }

    @Override
    public long getMaximumFieldsPerObject() {
        return 1012L;
    }

    @Override
    public long getMaximumIndexsPerObject() {
        return 32767L;
    }

    @Override
    public long getMaximumObjectTypesPerContainer() {
        // Long.MAX_VALUE means object types per container are effectively unlimited.
        return Long.MAX_VALUE;
    }

    @Override
    public long getMaximumCharacterLength() {
        return 32672L;
    }

    @Override
    public boolean supportsShapeChangePolicy(ShapeChangePolicy shapeChangePolicy) {
        // ERROR and PURGE are the only ShapeChangePolicy values, so every policy returns true; a
        // null argument throws NullPointerException.
        switch (shapeChangePolicy) {
        case ERROR:
        case PURGE:
            return true;
        default:
            return false;
        }
    }



}
