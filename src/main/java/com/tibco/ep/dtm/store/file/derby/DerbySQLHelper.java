/*
 * Maps record field types to Derby column types in two parallel switches. getSQLTypeString
 * produces the type text used in table DDL, and compareSqlType checks the JDBC type code and size
 * read from column metadata against the same field. The two switches must stay in step, otherwise
 * verification reports a shape mismatch on tables this helper just created. Field types not listed
 * fall back to the field's serialization strategy.
 */
package com.tibco.ep.dtm.store.file.derby;

import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.SQLHelper;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;

import java.sql.Types;

public class DerbySQLHelper extends SQLHelper {
    DerbySQLHelper(PersistenceAdapter adapter) {
        super(adapter);
    }

    @Override
    public String getSQLTypeString(RecordFieldMeta fieldMeta) {
        switch (fieldMeta.getFieldType()) {
        case BYTE:
        case BYTE_PRIMITIVE:
        case SHORT:
        case SHORT_PRIMITIVE:
            return "SMALLINT";
        case ENUM:
        case INTEGER:
        case INT_PRIMITIVE:
            return "INTEGER";
        case LONG:
        case LONG_PRIMITIVE:
            return "BIGINT";
        case FLOAT:
        case FLOAT_PRIMITIVE:
            return "REAL";
        case DOUBLE:
        case DOUBLE_PRIMITIVE:
            return "DOUBLE PRECISION";
        case BOOLEAN:
        case BOOLEAN_PRIMITIVE:
            return "BOOLEAN";
        case CHARACTER:
        case CHAR_PRIMITIVE:
            // The CHAR width comes from the field length, but compareSqlType does not check that
            // length.
            return "CHAR(" + fieldMeta.getLength() + ")";
        case DATE:
            return "TIMESTAMP";
        case STRING:
        case CHAR_PRIMITIVE_ARRAY:
            return "VARCHAR(" + fieldMeta.getLength() + ")";
        case BYTE_PRIMITIVE_ARRAY:
            // compareSqlType expects this column to be reported as Types.VARBINARY with the same
            // length.
            return "VARCHAR(" + fieldMeta.getLength() + ") FOR BIT DATA";
        default:
            // Any other field type is stored according to its serialization strategy.
            switch (fieldMeta.getSerializationStrategy()) {
            case BINARY:
                return "VARCHAR (" + fieldMeta.getLength() + ") FOR BIT DATA";
            case STRING:
                return "VARCHAR(" + fieldMeta.getLength() + ")";
            case CLOB:
                return "CLOB";
            case BLOB:
                return "BLOB";
            default:
                assert false : "Invalid Serialization Strategy " + fieldMeta.getSerializationStrategy();
                // This is reached only when assertions are disabled.
                return "LONG VARCHAR FOR BIT DATA";
            }
        }
    }

    @Override
    public boolean compareSqlType(RecordFieldMeta fieldMeta, int sqlType, long length) {
        switch (fieldMeta.getFieldType()) {
        case BYTE:
        case BYTE_PRIMITIVE:
        case SHORT:
        case SHORT_PRIMITIVE:
            return Types.SMALLINT == sqlType;
        case ENUM:
        case INTEGER:
        case INT_PRIMITIVE:
            return Types.INTEGER == sqlType;
        case LONG:
        case LONG_PRIMITIVE:
            return Types.BIGINT == sqlType;
        case FLOAT:
        case FLOAT_PRIMITIVE:
            return Types.REAL == sqlType;
        case DOUBLE:
        case DOUBLE_PRIMITIVE:
            // The DOUBLE PRECISION column created above is reported as Types.DOUBLE.
            return Types.DOUBLE == sqlType;
        case BOOLEAN:
        case BOOLEAN_PRIMITIVE:
            return Types.BOOLEAN == sqlType;
        case CHARACTER:
        case CHAR_PRIMITIVE:
            return Types.CHAR == sqlType;
        case DATE:
            return Types.TIMESTAMP == sqlType;
        case STRING:
        case CHAR_PRIMITIVE_ARRAY:
            return (Types.VARCHAR == sqlType) && (fieldMeta.getLength() == length);
        case BYTE_PRIMITIVE_ARRAY:
            return (Types.VARBINARY == sqlType) && (fieldMeta.getLength() == length);
        default:
            switch (fieldMeta.getSerializationStrategy()) {
            case BINARY:
                return (Types.VARBINARY == sqlType) && (fieldMeta.getLength() == length);
            case STRING:
                return (Types.VARCHAR == sqlType) && (fieldMeta.getLength() == length);
            case CLOB:
                return Types.CLOB == sqlType;
            case BLOB:
                return Types.BLOB == sqlType;
            default:
                assert false : "Invalid Serialization Strategy " + fieldMeta.getSerializationStrategy();
                // This is reached only when assertions are disabled and pairs with the fallback
                // type string above.
                return Types.LONGVARBINARY == sqlType;
            }
        }
    }
}
