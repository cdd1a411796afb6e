/*
 * Converts arbitrary values into a target type through one Converter per type. Each Converter
 * registers itself under its class in the static map when constructed, so the map has to be
 * declared before the converter fields. The static convert finds a converter by exact class, while
 * the typed getters call one directly. Every conversion goes through Converter.convert: null stays
 * null, a value already of the type is returned, an empty string becomes null, other strings are
 * parsed, other objects are converted, and unsupported objects throw ToolSystemException.
 */
package ru.fenrebex.dpo.utils;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.fenrebex.dpo.exception.ToolSystemException;

public class TypeConverter {

    /** Конвертеры типов */

    private static final Map<Class, Converter> converters = new HashMap<Class, Converter>();

    public static abstract class Converter<T> {

        protected Class<T> c;

        protected Converter(Class<T> c) {
            this.c = c;
            converters.put(c, this);
        }

        /**
         * For example INTEGER.convert(" 42 ") fails the instance check, is not empty, and is
         * parsed to 42; INTEGER.convert("") returns null, but STRING.convert("") returns ""
         * because its instance check passes first.
         */
        public final T convert(Object v) {

            if(v == null) {
                return null;
            }
            T res = convertInt(v);
            if(res != null) {
                return res;
            }
            if(v instanceof String) {
                String s = (String) v;
                if(StringUtils.isEmpty(s)) {
                    return null;
                }
                return convertString(s);
            } else {
                return convertObject(v);
            }
        }

        protected abstract T convertObject(Object v);

        protected abstract T convertString(String s);

        /**
         * Always throws, so the trailing return null lines after its calls are not reached.
         */
        protected Boolean conversionError(Object v) {
            throw new ToolSystemException("Can't convert \"" + v + "\" to " + c.getName());
        }

        /**
         * A non-empty collection is judged by its first element only, and the replacement is
         * local: if that element is not of the type, convert still passes the whole collection to
         * convertObject, which throws in these converters except STRING, which returns its
         * toString.
         */
        protected T convertInt(Object v) {
            if(v instanceof Collection) {
                if(!((Collection)v).isEmpty()) {
                    v = ((Collection) v).iterator().next();
                }
            }
            return c.isInstance(v) ? (T) v : null;
        }
    }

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
            // intValue truncates and wraps: 3.7 becomes 3, and a Long above Integer.MAX_VALUE
            // keeps only its low 32 bits; true and false map to 1 and 0.
            if(v instanceof Number) {
                return ((Number) v).intValue();
            } else
            if(v instanceof Boolean) {
                return ((Boolean) v) ? 1 : 0;
            } else {
                conversionError(v);
            }
            return null;
        }

        @Override
        protected Integer convertString(String s) {
            // Surrounding spaces are trimmed; non-numeric text throws NumberFormatException.
            return Integer.valueOf(s.trim());
        }
    };

    public static Converter<Boolean> BOOLEAN = new Converter<Boolean>(Boolean.class) {
        @Override
        protected Boolean convertObject(Object v) {
            if(v instanceof Number) {
                // Only a number whose intValue is 1 is true, so 2 is false and 1.9, truncated to
                // 1, is true.
                return ((Number) v).intValue() == 1;
            } else {
                conversionError(v);
            }
            return null;
        }

        @Override
        protected Boolean convertString(String s) {
            s = s.trim();
            // Text is never rejected: "Yes", "1" and "TRUE" give true, and any other text such as
            // "no" or "2" gives false.
            return "yes".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
        }
    };

    public static Converter<Long> LONG = new Converter<Long>(Long.class) {
        @Override
        protected Long convertObject(Object v) {
            if(v instanceof Number) {
                return ((Number) v).longValue();
            } else {
                conversionError(v);
            }
            return null;
        }

        @Override
        protected Long convertString(String s) {
            return Long.valueOf(s.trim());
        }
    };

    /**
     * Lookup uses the exact class, so subclasses such as java.sql.Date and primitive classes such
     * as int.class are not found and throw ToolSystemException.
     */
    public static <T> T convert(Class<T> c, Object value) {
        if(c == null) {
            throw new IllegalAccessError("Не указан класс для конвертации данных");
        }
        Converter<T> converter = (Converter<T>) converters.get(c);
        if(converter == null) {
            throw new ToolSystemException("Неизвестный тип данных " + c.getName());
        } else {
            return converter.convert(value);
        }
    }

    public static Converter<Date> DATE = new Converter<Date>(Date.class) {
        @Override
        protected Date convertObject(Object v) {
            if(v instanceof Number) {
                // Numbers are read as epoch milliseconds, and the result is a Timestamp, which is
                // a Date.
                return new Timestamp(((Number) v).longValue());
            } else {
                conversionError(v);
            }
            return null;
        }

        @Override
        protected Date convertString(String s) {
            // Timestamp.valueOf needs the JDBC form yyyy-mm-dd hh:mm:ss with optional fraction, so
            // date-only text throws IllegalArgumentException.
            return Timestamp.valueOf(s);
        }
    };

    public static Converter<Timestamp> TIMESTAMP = new Converter<Timestamp>(Timestamp.class) {
        @Override
        protected Timestamp convertObject(Object v) {
            if(v instanceof Number) {
                return new Timestamp(((Number) v).longValue());
            } else {
                conversionError(v);
            }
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
            if(v instanceof Number) {
                return new Time(((Number) v).longValue());
            } else {
                conversionError(v);
            }
            return null;
        }

        @Override
        protected Time convertString(String s) {
            // Time.valueOf needs hh:mm:ss text and throws IllegalArgumentException otherwise.
            return Time.valueOf(s);
        }
    };

    public static Converter<BigDecimal> BIGDECIMAL = new Converter<BigDecimal>(BigDecimal.class) {
        @Override
        protected BigDecimal convertObject(Object v) {
            if(v instanceof Number) {
                // Built from the number's text, so 0.1 stays 0.1 and a long keeps all its digits.
                return new BigDecimal(v.toString());
            } else {
                conversionError(v);
            }
            return null;
        }

        @Override
        protected BigDecimal convertString(String s) {
            // The string keeps its written scale, so "1.50" stays 1.50 rather than 1.5.
            return new BigDecimal(s);
        }
    };

    public static Converter<Double> DOUBLE = new Converter<Double>(Double.class) {
        @Override
        protected Double convertObject(Object v) {
            if(v instanceof Number) {
                return ((Number) v).doubleValue();
            } else {
                conversionError(v);
            }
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
            if(v instanceof Number) {
                return ((Number) v).floatValue();
            } else {
                conversionError(v);
            }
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

    /** Если значение null или результат конвертации null, то возвращается значение по умолчанию */
    public static <T> T get(Object obj, T defaultValue) {
        if(obj == null) {
            return defaultValue;
        }
        // The default's runtime class picks the converter, so the default must not be null when
        // obj is set. For example get("", 5) returns 5 because "" converts to null, while
        // get("abc", 5) lets the NumberFormatException through.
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
