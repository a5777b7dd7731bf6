/*
 * Chooses the JDBC mapper for a reflected member from its FieldType, giving primitives and their
 * wrappers separate classes (the wrapper classes add NULL handling) and giving strings, dates,
 * enums, char arrays and byte arrays their own mappers.
 */
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.tibco.ep.dtm.store.file.meta.FieldType;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMetaFactory;

import java.lang.reflect.Field;

public class JDBCRecordFieldMetaFactory implements RecordFieldMetaFactory
{
    @Override
    public AbstractJDBCRecordFieldMeta getRecordFieldMeta(Field field)
    {
        // FieldType classifies by declared type alone, so the choice is fixed per member and not
        // per value; a field declared int gets IntPrimitiveField, while one declared Integer gets
        // IntegerField, which binds SQL NULL when the value is null.
        switch (FieldType.getFieldType(field.getType()))
        {
        // primitive types
        case BYTE_PRIMITIVE:
            return new BytePrimitiveField(field);
        case SHORT_PRIMITIVE:
            return new ShortPrimitiveField(field);
        case INT_PRIMITIVE:
            return new IntPrimitiveField(field);
        case LONG_PRIMITIVE:
            return new LongPrimitiveField(field);
        case FLOAT_PRIMITIVE:
            return new FloatPrimitiveField(field);
        case DOUBLE_PRIMITIVE:
            return new DoublePrimitiveField(field);
        case BOOLEAN_PRIMITIVE:
            return new BooleanPrimitiveField(field);
        case CHAR_PRIMITIVE:
            return new CharPrimitiveField(field);
        // object wrapper for primitive types
        case BYTE:
            return new ByteField(field);
        case SHORT:
            return new ShortField(field);
        case INTEGER:
            return new IntegerField(field);
        case LONG:
            return new LongField(field);
        case FLOAT:
            return new FloatField(field);
        case DOUBLE:
            return new DoubleField(field);
        case BOOLEAN:
            return new BooleanField(field);
        case CHARACTER:
            return new CharacterField(field);
        // Strings
        case STRING:
            return new StringField(field);
        // Dates
        case DATE:
            return new DateField(field);
        // enum
        case ENUM:
            // Enums go through EnumField, which stores ordinals rather than names.
            return new EnumField(field);
        // char primitive array
        case CHAR_PRIMITIVE_ARRAY:
            return new CharPrimArrayField(field);
        // byte primitive array
        case BYTE_PRIMITIVE_ARRAY:
            return new BytePrimArrayField(field);
        // Every kind not listed above falls to ObjectField.
        default:
            return new ObjectField(field);
        }
    }
}
