/*
 * Converts arbitrary objects to a fixed set of target types through a registry keyed by class.
 * Each Converter registers itself in the static map from its constructor, so the public static
 * instances fill the map during class initialization. convert(Class, Object) looks converters up
 * there. Converter.convert tries the input in order: null, a direct instance (or the first element
 * of a non-empty collection), an empty string as null, string parsing, then type-specific object
 * handling that throws SystemException for unsupported input.
 */
package ru.fenrebex.utils;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.fenrebex.exception.SystemException;

public class TypeConverter {

    /**
     * Must be declared before the converter fields: static fields initialize in textual order, and
     * each converter constructor puts itself into this map.
     */
    private static final Map<Class, Converter> converters = new HashMap<>();

    public abstract static class Converter<T> {

        protected Class<T> c;

        /**
         * Registration is by exact class, so a second converter built for the same class replaces
         * the first in the map.
         */
        protected Converter(Class<T> c) {
            this.c = c;
            converters.put(c, this);
        }

        /**
         * Example: INTEGER.convert(" 7 ") gets null from convertInt, then Integer.valueOf("7")
         * gives 7; INTEGER.convert(List.of(5)) returns 5 from convertInt.
         */
        public final T convert(Object v) {
            if (v == null) return null;
            T res = convertInt(v);
            if (res != null) {
                return res;
            }
            if (v instanceof String) {
                String s = (String)v;
                if (StringUtils.isEmpty(s)) {
                    return null;
                }
                return convertString(s);
            }
            return convertObject(v);
        }

        protected abstract T convertObject(Object value);

        protected abstract T convertString(String s);

        /**
         * Always throws SystemException naming the value and target class, so the return
         * statements after its calls are never reached.
         */
        protected Boolean conversionError(Object v) {
            throw new SystemException("Can't convert \"" + v + "\" to " + c.getName());
        }

        protected T convertInt(Object v) {
            if (v instanceof Collection) {
                if (!((Collection) v).isEmpty()) {
                    // The reassignment is local: if the first element is not of type c, convert()
                    // passes the whole collection on. A list holding "7" therefore reaches
                    // convertObject, not convertString.
                    v = ((Collection) v).iterator().next();
                }
            }
            return c.isInstance(v) ? (T)v : null;
        }
    }

    /**
     * Any object converts through toString, so a collection whose first element is not a String
     * yields text such as "[1, 2]".
     */
    public static Converter<String> STRING = new Converter<String>(String.class) {
        @Override
        protected String convertObject(Object v) {
            return v.toString();
        }

        @Override
        protected String convertString(String s) {
            return s;
        }
    };

    public static Converter<Integer> INTEGER = new Converter<Integer>(Integer.class) {
        @Override
        protected Integer convertObject(Object v) {
            // intValue truncates and wraps, so 3.9 becomes 3 and a long above the int range wraps
            // around.
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
            conversionError(v);
            return null;
        }

        @Override
        protected Integer convertString(String s) {
            // Trimmed first; non-numeric text throws NumberFormatException, not SystemException.
            return Integer.valueOf(s.trim());
        }
    };

    public static Converter<Boolean> BOOLEAN = new Converter<Boolean>(Boolean.class) {
        @Override
        protected Boolean convertObject(Object v) {
            // True only when intValue is 1, so 2 gives false and 1.5 gives true.
            if (v instanceof Number) return ((Number) v).intValue() == 1;
            conversionError(v);
            return null;
        }

        @Override
        protected Boolean convertString(String s) {
            s = s.trim();
            // Text other than yes, 1 or true, in any case, gives false rather than an error.
            return "yes".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
        }
    };

    public static Converter<Password> PASSWORD = new Converter<Password>(Password.class) {

        @Override
        protected Password convertObject(Object v) {
            if (v instanceof Password) return (Password)v;
            // A non-Password object becomes a Password of its toString text.
            return new Password(TypeConverter.STRING.convert(v));
        }

        @Override
        protected Password convertString(String s) {
            return new Password(s);
        }
    };

    public static Converter<Long> LONG = new Converter<Long>(Long.class) {
        @Override
        protected Long convertObject(Object v) {
            // Number input uses longValue, so fractions are truncated; unlike INTEGER, Boolean
            // input is rejected.
            if (v instanceof Number) return ((Number) v).longValue();
            conversionError(v);
            return null;
        }

        @Override
        protected Long convertString(String s) {
            return Long.valueOf(s.trim());
        }

    };


    public static <T> T convert(Class<T> c, Object value) {
        if (c == null) {
            // A null class raises IllegalAccessError, an Error rather than an exception.
            throw new IllegalAccessError("Не указан класс для конвертации данных");
        }
        // Lookup is by exact class, so a subclass such as java.sql.Date has no entry and gets
        // SystemException.
        Converter<T> converter = converters.get(c);
        if (converter == null) {
            throw new SystemException("Неизвестный тип данных " + c.getName());
        }
        return converter.convert(value);
    }

    public static Converter<Date> DATE = new Converter<Date>(Date.class) {

        @Override
        protected Date convertObject(Object v) {
            if (v instanceof Number) {
                // Numbers are epoch milliseconds; the result is a Timestamp, which is a Date
                // subclass.
                return new Timestamp(((Number)v).longValue());
            }
            conversionError(v);
            return null;
        }

        @Override
        protected Date convertString(String s) {
            // Needs Timestamp.valueOf syntax "yyyy-mm-dd hh:mm:ss[.f...]"; a date without a time
            // throws IllegalArgumentException.
            return Timestamp.valueOf(s);
        }
    };

    public static Converter<Timestamp> TIMESTAMP = new Converter<Timestamp>(Timestamp.class) {

        @Override
        protected Timestamp convertObject(Object v) {
            if (v instanceof Number) {
                return new Timestamp(((Number)v).longValue());
            }
            conversionError(v);
            return null;
        }

        @Override
        protected Timestamp convertString(String s) {
            return Timestamp.valueOf(s);
        }
    };

    public static Converter<Time> TIME = new Converter<Time>(Time.class) {

        @Override
        protected Time convertObject(Object v) {
            if (v instanceof Number) {
                return new Time(((Number)v).longValue());
            }
            conversionError(v);
            return null;
        }

        @Override
        protected Time convertString(String s) {
            // Needs "hh:mm:ss"; numbers above are epoch milliseconds.
            return Time.valueOf(s);
        }
    };

    public static Converter<BigDecimal> BIGDECIMAL = new Converter<BigDecimal>(BigDecimal.class) {

        @Override
        protected BigDecimal convertObject(Object v) {
            if (v instanceof Number) {
                // The value goes through its decimal text, so Double 0.1 becomes 0.1 and longs keep
                // all their digits.
                return new BigDecimal(v.toString());
            }
            conversionError(v);
            return null;
        }

        @Override
        protected BigDecimal convertString(String s) {
            // No trim here, unlike INTEGER and LONG: " 1" throws NumberFormatException.
            return new BigDecimal(s);
        }
    };

    public static Converter<Double> DOUBLE = new Converter<Double>(Double.class) {

        @Override
        protected Double convertObject(Object v) {
            if (v instanceof Number) {
                return ((Number)v).doubleValue();
            }
            conversionError(v);
            return null;
        }

        @Override
        protected Double convertString(String s) {
            return Double.valueOf(s);
        }
    };

    public static Converter<Float> FLOAT = new Converter<Float>(Float.class) {

        @Override
        protected Float convertObject(Object v) {
            if (v instanceof Number) {
                // floatValue narrows, so precision beyond float is lost.
                return ((Number)v).floatValue();
            }
            conversionError(v);
            return null;
        }

        @Override
        protected Float convertString(String s) {
            return Float.valueOf(s);
        }
    };

    public static String getString(Object value) {
        return STRING.convert(value);
    }

    public static Boolean getBoolean(Object value) {
        return BOOLEAN.convert(value);
    }

    public static <T> T get(Object obj, T defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        // The target class comes from defaultValue's runtime class, so defaultValue must not be
        // null when obj is not. get("5", 0) gives 5; get("", 0) converts to null and gives 0.
        T value = (T) convert(defaultValue.getClass(), obj);
        return value == null ? defaultValue : value;
    }

    public static Integer getInteger(Object value) {
        return INTEGER.convert(value);
    }

    public static Long getLong(Object value) {
        return LONG.convert(value);
    }

    public static Date getDate(Object value) {
        return DATE.convert(value);
    }

    public static Timestamp getTimestamp(Object value) {
        return TIMESTAMP.convert(value);
    }

    public static BigDecimal getBigDecimal(Object value) {
        return BIGDECIMAL.convert(value);
    }

    public static Double getDouble(Object value) {
        return DOUBLE.convert(value);
    }

    public static Float getFloat(Object value) {
        return FLOAT.convert(value);
    }


}
