/*
 * Builds model objects by reflection and keeps a process-wide cache of objects per session.
 * createNew makes an instance, takes its id from the object's sequence and flags it new so its
 * first save inserts. getObject makes an instance and loads it, or returns null when the id has no
 * row. Neither method reads or fills the cache, whose entries stay until removed by key or by
 * session.
 */
package ru.fenrebex.esia_digital_profile.model;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.fenrebex.esia_digital_profile.application.system.Context;

/*
* Фабрика создания всех объектов в системе
*/
public class DataObjetFactory {
    /**
     * Static and concurrent, so every thread and session shares this one map.
     */
    private static Map<DataObjectKey, BaseDataImpl> dataObjectCache = new ConcurrentHashMap<>();

    /**
     * Создать новый объект
     *
     * @param con     контекст
     * @param c       класс объекта
     * @param <T>     класс объекта
     * @return новый созданный объект
     */
    public static <T extends BaseDataImpl> T createNew(Context con, Class<T> c) {
        T o = getInstance(con, c);
        // initNew assigns the id from the getSeqName sequence first; setNew then makes the next
        // save insert rather than update.
        o.initNew(con);
        o.setNew();
        return o;
    }

    private static <T extends BaseDataImpl>  T getInstance(Context con, Class<T> tClass) {
        try {
            for (Constructor<?> constructor : tClass.getConstructors()) {
                // Takes the first public constructor with one parameter whose type's simple name
                // is Context; the package is not compared.
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].getSimpleName().equals(Context.class.getSimpleName())) {
                    //noinspection unchecked
                    return (T) constructor.newInstance(con);
                }
            }

            // With no such constructor the result is null, and createNew and getObject then fail
            // with a NullPointerException on their next call.
            return null;

        } catch (Exception e) {
            String message = e.getMessage();
            throw new RuntimeException((message != null ? message : "") + "\n(Instantiating new class instance: " + tClass.getName() + ')', e);
        }
    }

    /**
     * Получить объект
     *
     * @param con     контекст
     * @param c       класс объекта
     * @param id      идентификатор объекта
     * @param <T>     класс объекта
     * @return      объект
     */
    public static <T extends BaseDataImpl>  T getObject(Context con, Class<T> c, Object id) {
        T o = getInstance(con, c);
        // Checking existence first makes a missing id return null instead of initialising an empty
        // object.
        if (o.isExists(id)) {
            o.init(id);
            return o;
        }
        return null;
    }

    public static BaseDataImpl getDataCache(String sessionID, Long id) {
        return dataObjectCache.get(new DataObjectKey(sessionID, id));
    }

    public static void addDataCache(String sessionID, BaseDataImpl obj) {
        dataObjectCache.put(new DataObjectKey(sessionID, obj.getId()), obj);
    }

    public static void removeDataCache(String sessionID, BaseDataImpl obj) {
        dataObjectCache.remove(new DataObjectKey(sessionID, obj.getId()));
    }

    public static void removeDataCache(String sessionID, Long id) {
        dataObjectCache.remove(new DataObjectKey(sessionID, id));
    }

    public static void clearDataCacheBySessionID(String sessionID) {
        // A null sessionID equals no stored key, so nothing is removed.
        dataObjectCache.entrySet().removeIf(entry -> entry.getKey().sessionID.equals(sessionID));
    }

    public static class DataObjectKey {
        private String sessionID;
        private Object id;
        /**
         * Set when the key is built and left out of equals and hashCode, so lookup keys match
         * stored ones whatever their time.
         */
        private Timestamp dateAdded = new Timestamp(new Date().getTime());

        public DataObjectKey(String sessionID, Object id) {
            this.sessionID = sessionID;
            this.id = id;
        }

        public String getSessionID() {
            return sessionID;
        }

        public Object getId() {
            return id;
        }

        public Timestamp getDateAdded() {
            return dateAdded;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true; if (o == null || getClass() != o.getClass()) return false;

            DataObjectKey that = (DataObjectKey) o;

            // Ids compare with equals, so their types must match: a Long 5 stored by addDataCache
            // is found by getDataCache(s, 5L), but an Integer 5 id would not be.
            if (!sessionID.equals(that.sessionID)) return false; return id.equals(that.id);
        }

        @Override
        public int hashCode() {
            int result = sessionID.hashCode();
            // A null session id or id throws NullPointerException here, so every cache call needs
            // both to be non-null.
            result = 31 * result + id.hashCode();
            return result;
        }
    }
}
