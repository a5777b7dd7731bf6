/*
 * Sorts a Java field type into the category used to store it. Each constant keeps a canonical
 * class name, and isObject is false only for the eight primitive constants. getFieldType first
 * looks for an exact canonical-name match. If none matches, it falls back by shape: an array is
 * classed by its component type (enum, managed or by value), and a non-array becomes ENUM, MANAGED
 * or BY_VALUE.
 */
package com.tibco.ep.dtm.store.file.meta;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByValue;
import com.kabira.platform.annotation.Managed;

import java.util.Date;

public enum FieldType {
    BYTE_PRIMITIVE(byte.class.getCanonicalName(), false), 
    SHORT_PRIMITIVE(short.class.getCanonicalName(), false), 
    INT_PRIMITIVE(int.class.getCanonicalName(), false), 
    LONG_PRIMITIVE(long.class.getCanonicalName(), false), 
    FLOAT_PRIMITIVE(float.class.getCanonicalName(), false), 
    DOUBLE_PRIMITIVE(double.class.getCanonicalName(), false), 
    BOOLEAN_PRIMITIVE(boolean.class.getCanonicalName(), false), 
    CHAR_PRIMITIVE(char.class.getCanonicalName(), false), 
    BYTE(Byte.class.getCanonicalName()), 
    SHORT(Short.class.getCanonicalName()), 
    INTEGER(Integer.class.getCanonicalName()), 
    LONG(Long.class.getCanonicalName()), 
    FLOAT(Float.class.getCanonicalName()), 
    DOUBLE(Double.class.getCanonicalName()), 
    BOOLEAN(Boolean.class.getCanonicalName()), 
    CHARACTER(Character.class.getCanonicalName()), 
    STRING(String.class.getCanonicalName()), 
    DATE(Date.class.getCanonicalName()), 
    /**
     * A concrete enum's canonical name differs from java.lang.Enum, so enum fields reach ENUM
     * through the isEnum test in getFieldType rather than through this name.
     */
    ENUM(Enum.class.getCanonicalName()), 
    BYTE_PRIMITIVE_ARRAY(byte[].class.getCanonicalName()), 
    SHORT_PRIMITIVE_ARRAY(short[].class.getCanonicalName()), 
    INT_PRIMITIVE_ARRAY(int[].class.getCanonicalName()), 
    LONG_PRIMITIVE_ARRAY(long[].class.getCanonicalName()), 
    FLOAT_PRIMITIVE_ARRAY(float[].class.getCanonicalName()), 
    DOUBLE_PRIMITIVE_ARRAY(double[].class.getCanonicalName()), 
    BOOLEAN_PRIMITIVE_ARRAY(boolean[].class.getCanonicalName()), 
    CHAR_PRIMITIVE_ARRAY(char[].class.getCanonicalName()), 
    BYTE_ARRAY(Byte[].class.getCanonicalName()), 
    SHORT_ARRAY(Short[].class.getCanonicalName()), 
    INTEGER_ARRAY(Integer[].class.getCanonicalName()), 
    LONG_ARRAY(Long[].class.getCanonicalName()), 
    FLOAT_ARRAY(Float[].class.getCanonicalName()), 
    DOUBLE_ARRAY(Double[].class.getCanonicalName()), 
    BOOLEAN_ARRAY(Boolean[].class.getCanonicalName()), 
    CHARACTER_ARRAY(Character[].class.getCanonicalName()), 
    STRING_ARRAY(String[].class.getCanonicalName()), 
    DATE_ARRAY(Date[].class.getCanonicalName()),
    ENUM_ARRAY(Enum[].class.getCanonicalName()), 
    MANAGED(Managed.class.getCanonicalName()),
    BY_VALUE(ByValue.class.getCanonicalName()),
    MANAGED_ARRAY(Managed[].class.getCanonicalName()),
    BY_VALUE_ARRAY(ByValue[].class.getCanonicalName());

    private final String typeName;
    private final boolean object;

    /**
     * Used by every non-primitive constant, so object is true for them.
     */
    private FieldType(String typeName) {
        this.typeName = typeName;
        object = true;
    }

    private FieldType(String typeName, boolean isObject) {
        this.typeName = typeName;
        object = isObject;
    }

    /**
     * Scans the constants in declaration order for an exact canonical-name match. For example,
     * int[] yields "int[]" and matches INT_PRIMITIVE_ARRAY, while a MyEnum[] field matches no name
     * and becomes ENUM_ARRAY. A class with no canonical name, such as an anonymous class, matches
     * nothing and falls through to the checks below.
     */
    public static FieldType getFieldType(Class<?> type) {
        String typeName = type.getCanonicalName();
        for (FieldType fieldType : values()) {
            if (fieldType.typeName.equals(typeName)) {
                return fieldType;
            }
        }
        if (type.isArray()) {
            Class<?> componentType = type.getComponentType();
            // Enum component types are tested before managed ones.
            if (componentType.isEnum()) {
                return ENUM_ARRAY;
            }
            if (ManagedObject.isManagedClass(componentType)) {
                return MANAGED_ARRAY;
            }
            // Any other array, including one whose components are by-value types.
            return BY_VALUE_ARRAY;
        }
        if (type.isEnum()) 
            return ENUM;
        if (ManagedObject.isManagedClass(type)) {
            return MANAGED;
        }
        // Anything that is not primitive, a listed class, an array, an enum or managed is treated
        // as by value.
        return BY_VALUE;
    }
    
    public boolean isObject() {
        return object;
    }
}
