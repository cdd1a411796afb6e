/*
 * Creates model objects by reflection through their public no-argument constructor. createNew
 * marks the object as new, and getObject initialises it with an id. A process-wide
 * ConcurrentHashMap caches objects keyed by session id and object id. getObject does not consult
 * this cache; entries are added, read and removed per session-and-id pair, or dropped for a whole
 * session.
 */
package ru.fenrebex.esia_digital_profile.model;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Фабрика объектов, данные которых хранятся в БД. Реализовано кэширование объектов.
 */
public class DataObjetFactory {

    private static Map<DataObjectKey, BaseDataImpl> dataObjectCache = new ConcurrentHashMap<>();

    /*
     * создать новый пустой объект
     */
    public static <T extends BaseDataImpl> T createNew(Class<T> c) {
        T o = getInstance(c);
        o.setNew();
        return o;
    }

    private static <T extends BaseDataImpl> T getInstance(Class<T> tClass){
        try {
            // Uses the first public constructor with no parameters. If the class has none, the
            // loop ends and the method returns null.
            for (Constructor<?> constructor : tClass.getConstructors()) {
                if (constructor.getParameterCount() == 0) {
                    return (T) constructor.newInstance();
                }
            }
        } catch (Exception e) {
            // Wraps any reflection failure in a RuntimeException whose message ends with the class
            // name; a null message becomes an empty string.
            String message = e.getMessage();
            throw new RuntimeException((message == null ? "" : message) +
                    "\n(Instantiating new class instance: " + tClass.getName() + ')', e);
        }
        return null;
    }

    /*
     * Узнать или инициализировать данные объекта с идентификатором id из бд
     */
    public static <T extends BaseDataImpl> T getObject(Class<T> c, Object id) {
        T o = getInstance(c);
        o.init(id);
        return o;
    }

    public static BaseDataImpl getDataCache(String sessionID, Long id){
        // Lookup builds a new key. Ids are compared with equals, so this Long matches only an
        // entry whose getId() is an equal Long.
        return dataObjectCache.get(new DataObjectKey(sessionID, id));
    }

    public static void addDataCache(String sessionID, BaseDataImpl obj){
        // The object's current id forms the key. If an entry with the same session and id exists,
        // it is replaced.
        dataObjectCache.put(new DataObjectKey(sessionID, obj.getId()), obj);
    }

    public static void removeDataCache(String sessionID, BaseDataImpl obj){
        dataObjectCache.remove(new DataObjectKey(sessionID, obj.getId()));
    }


    public static void removeDataCache(String sessionID, Long id){
        dataObjectCache.remove(new DataObjectKey(sessionID, id));
    }

    public static void clearDataCacheBySessionID(String sessionID){
        // Removes every entry whose key carries this session id. The argument is the receiver of
        // equals, so a null argument causes an exception on the first entry checked.
        dataObjectCache.entrySet().removeIf(entry -> entry.getKey().sessionID.equals(sessionID));
    }


    /**
     * Cache key made of a session id and an object id. Both must be non-null, because equals and
     * hashCode call methods on them.
     */
    public static class DataObjectKey{
        private String sessionID;
        private Object id;
        private Timestamp dateAdded;

        public DataObjectKey(String sessionID, Object id) {
            // dateAdded records when the key was built. It is left out of equals and hashCode, so
            // a lookup key created later still matches the stored one.
            this.dateAdded = new Timestamp(new Date().getTime());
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DataObjectKey that = (DataObjectKey) o;

            return sessionID.equals(that.sessionID) && id.equals(that.id);

        }

        @Override
        public int hashCode() {
            int result = sessionID.hashCode();
            // Standard 31-multiplier combination of the two hashes, consistent with equals.
            result = 31 * result + id.hashCode();
            return result;
        }
    }
}
