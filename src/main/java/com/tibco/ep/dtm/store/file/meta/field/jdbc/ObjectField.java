/*
 * Maps a reflected field holding an arbitrary object to and from a JDBC column through Java
 * serialization. On read, fillKeyFieldValue fetches the column as a byte array or a Blob, as the
 * serialization strategy chooses, and deserializes it. A non-null result is added to the key list
 * under the field name. On write, setStatementParameter reads the field from the given object and
 * binds either a SQL NULL typed for the strategy or the serialized bytes.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ObjectField extends AbstractJDBCRecordFieldMeta {

    protected ObjectField(Field field) {
        super(field);
    }

    @Override
    public void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int columnIndex)
            throws SQLException {

        switch (getSerializationStrategy()) {
            case BINARY: {
                // A SQL NULL column gives null bytes, so the key field is left out of the list
                // rather than added as null.
                byte[] bytes = resultSet.getBytes(columnIndex);
                if (bytes == null) {
                    return;
                }
                // Both streams close on exit. Bytes that do not start with a serialization header
                // fail while the ObjectInputStream is built, and that IOException is wrapped below
                // like a read failure.
                try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes); ObjectInputStream ois = new ObjectInputStream(bis)) {
                    Object value = ois.readObject();
                    if (value != null) {
                        keyFields.add(getName(), value);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                    // The message names the declaring class and field as "Class:field", so a
                    // failing column can be traced to its mapped member.
                    throw new SecondaryStoreException("Error trying to fillKeyFieldValue for " + getField().getDeclaringClass().getCanonicalName() + ":" + getName(), e);
                }
                return;
            }
            case BLOB: {
                Blob blob = resultSet.getBlob(columnIndex);
                if (blob == null) {
                    return;
                }
                // The object is deserialized straight from the Blob's binary stream, without first
                // copying the whole value into a byte array.
                try (ObjectInputStream ois = new ObjectInputStream(blob.getBinaryStream())) {
                    Object value = ois.readObject();
                    if (value != null) {
                        keyFields.add(getName(), value);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    throw new SecondaryStoreException("Error trying to fillKeyFieldValue for " + getField().getDeclaringClass().getCanonicalName() + ":" + getName(), e);
                } finally {
                    // Freeing in finally releases the Blob's resources on every path, whether
                    // deserialization succeeded or threw.
                    blob.free();
                }
                return;
            }
            default:
                assert false : "Unimplemented Serialization Strategy " + getSerializationStrategy() + " for  " + getField().getDeclaringClass().getCanonicalName() + ":" + getName();
        }
    }

    @Override
    public void setStatementParameter(PreparedStatement statement, Object object, int parameterIndex)
            throws SQLException, IOException, IllegalAccessException {

        Object value = getField().get(object);

        // A null field binds a NULL whose SQL type matches the strategy's column, such as
        // Types.BLOB for BLOB, so the driver knows which type the missing value has.
        if (value == null) {
            switch (getSerializationStrategy()) {
                case BINARY:
                    statement.setNull(parameterIndex, Types.VARBINARY);
                    return;
                case BLOB:
                    statement.setNull(parameterIndex, Types.BLOB);
                    return;
                case STRING:
                    statement.setNull(parameterIndex, Types.VARCHAR);
                    return;
                case CLOB:
                    statement.setNull(parameterIndex, Types.CLOB);
                    return;
                default:
                    throw new SecondaryStoreException("Unimplemented Serialization Strategy " + getSerializationStrategy() + " for  " + getField().getDeclaringClass().getCanonicalName() + ":" + getName());

            }
        }

        // BINARY and BLOB share one path: the value is serialized into memory and the byte array
        // is bound with setBytes.
        switch (getSerializationStrategy()) {
            case BINARY:
            case BLOB: {
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                     ObjectOutputStream oos = new ObjectOutputStream(bos);
                ) {
                    oos.writeObject(value);
                    statement.setBytes(parameterIndex, bos.toByteArray());
                }
                return;
            }
            default: {
                throw new SecondaryStoreException("Unimplemented Serialization Strategy " + getSerializationStrategy() + " for  " + getField().getDeclaringClass().getCanonicalName() + ":" + getName());
            }
        }
    }
}
