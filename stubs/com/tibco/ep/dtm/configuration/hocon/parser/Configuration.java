// Stand-in for the configuration parser (see stubs/ in the README): the base of every
// configuration object, and the binding of a file's configuration to those objects, with the
// served com.typesafe:config library. Fields are bound by their Java names; what the file leaves
// out keeps its initializer.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class Configuration extends Config {
    protected String groupId;
    protected String versionId;

    /**
     * Host side: binds configuration = { Root = { ... } } of a file of the given type, each root to
     * the class type + "." + Root, in the order of their lines in the file. Every object built gets
     * the name and version of the file.
     */
    public static Config[] bind(String type, ConfigObject configuration, String name, String version)
            throws ConfigurationException {
        List<Config> roots = new ArrayList<>();
        for (java.util.Map.Entry<String, ConfigValue> root : inFileOrder(configuration)) {
            String className = type + "." + root.getKey();
            try {
                roots.add((Config) bind(root.getValue(), Class.forName(className), null, name, version));
            } catch (ClassNotFoundException e) {
                throw new ConfigurationException("Unknown configuration " + className, e);
            }
        }
        return roots.toArray(new Config[0]);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object bind(ConfigValue value, Class<?> type, Type genericType, String name, String version)
            throws ConfigurationException {
        try {
            if (Configuration.class.isAssignableFrom(type)) {
                Configuration result = (Configuration) newInstance(type);
                result.groupId = name;
                result.versionId = version;
                for (java.util.Map.Entry<String, ConfigValue> entry : ((ConfigObject) value).entrySet()) {
                    Field field = field(type, entry.getKey());
                    field.set(result, bind(entry.getValue(), field.getType(), field.getGenericType(), name, version));
                }
                return result;
            }
            if (type == Map.class) {
                Class<?> valueType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
                Map<Object> result = new Map<>();
                for (java.util.Map.Entry<String, ConfigValue> entry : inFileOrder((ConfigObject) value)) {
                    result.put(entry.getKey(), bind(entry.getValue(), valueType, null, name, version));
                }
                return result;
            }
            if (type.isArray()) {
                ConfigList list = (ConfigList) value;
                Object result = Array.newInstance(type.getComponentType(), list.size());
                for (int i = 0; i < list.size(); i++) {
                    Array.set(result, i, bind(list.get(i), type.getComponentType(), null, name, version));
                }
                return result;
            }
            com.typesafe.config.Config holder = value.atKey("value");
            if (type.isEnum()) {
                return holder.getEnum((Class<Enum>) type, "value");
            }
            if (type == boolean.class || type == Boolean.class) {
                return holder.getBoolean("value");
            }
            if (type == long.class || type == Long.class) {
                return holder.getLong("value");
            }
            if (type == int.class || type == Integer.class) {
                return holder.getInt("value");
            }
            if (type == double.class || type == Double.class) {
                return holder.getDouble("value");
            }
            return holder.getString("value");
        } catch (ReflectiveOperationException | ClassCastException | com.typesafe.config.ConfigException e) {
            throw new ConfigurationException("Unable to bind " + value.origin().description() + " to "
                    + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static List<java.util.Map.Entry<String, ConfigValue>> inFileOrder(ConfigObject object) {
        List<java.util.Map.Entry<String, ConfigValue>> entries = new ArrayList<>(object.entrySet());
        entries.sort(Comparator.comparingInt(entry -> entry.getValue().origin().lineNumber()));
        return entries;
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException("No field " + name + " in " + type.getName());
    }
}
