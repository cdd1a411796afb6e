package ru.fenrebex.esia_digital_profile.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.dao.AbstractDAO;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.exception.UserException;
import ru.fenrebex.utils.SqlUtil;
import ru.fenrebex.utils.CompareUtil;
import ru.fenrebex.utils.StringUtils;

/**
 * Базовый класс для хранения базовой функциональности модели
 */

public abstract class BaseDataImpl implements BaseData, BaseDataForm {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDataImpl.class);
    private static final String DEFAULT_SEQ_NAME = "SEQ_ID";

    protected Context context;
    private AbstractDAO objectDAO;
    private Object id;
    protected Timestamp createDate;

    /**
     * isNew is set by createNew and cleared by insert, update, delete and init. isModified can
     * only become true once isInit is set, by init or insert.
     */
    private boolean isNew = false;
    private boolean isModified = false;
    private boolean isInit = false;
    private boolean isDeleted = false;

    public BaseDataImpl(Context con) {
        context = con;
        // This runs in the superclass constructor, before subclass field initializers, so
        // newObjectDao must not read subclass fields.
        objectDAO = newObjectDao();
    }

    public Timestamp getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }

    public boolean isInit() {
        return isInit;
    }


    public Context getContext() {
        return context;
    }

    /**
     * Получить специальный класс для работы с объектом в БД
     *
     * @return специальный класс для работы с объектом в БД
     */
    protected abstract AbstractDAO newObjectDao();

    /**
     * Вернуть признак того, что данный объект не существует в БД и создан заново
     *
     * @return признак того, что данный объект не существует в БД и создан заново
     */
    @Override
    public boolean isNew() {
        return isNew;
    }

    void setNew() {
        isNew = true;
    }

    /**
     * Проверить поле на отсутствие пустых значений
     *
     * @param field    проверяемое поле
     * @param caption  заголовок поля
     * @param err      набор ошибок
     */
    protected void checkField(Object field, String caption, Map<String, String> err) {
        if (field == null) {
            err.put(caption, fieldNotFilledMesg(caption));
        }
    }

    protected void checkFieldStr(String field, String caption, Map<String, String> err) {
        if (StringUtils.isEmpty(field)) {
            err.put(caption, fieldNotFilledMesg(caption));
        }
    }

    protected String fieldNotFilledMesg(String caption) {
        return "- не заполнено поле \"" + caption + "\"";
    }

    /**
     * Инициализация нового объекта
     *
     * @param con контекст
     */
    protected void initNew(Context con) {
        try {
            // The id comes from the sequence now, even if the object is never saved.
            id = SqlUtil.getNextId(con.getConnection(), getSeqName());
        } catch (SQLException e) {
            throw new SystemException(e, "Ошибка создания нового объекта");
        }

    }

    /**
     * Имя последовательности объекта, по умолчанию "SEQ_ID"
     *
     * @return имя последовательности объекта, по умолчанию "SEQ_ID"
     */
    protected String getSeqName() {
        return DEFAULT_SEQ_NAME;
    }

    /**
     * Регистрировать изменение значимого поля
     *
     * @param oldObj старое значение
     * @param newObj новое значение
     */
    protected boolean checkModified(Object oldObj, Object newObj) {
        // Changes made while isInit is false, including those made while init loads the row, do
        // not mark the object modified.
        if (!CompareUtil.equals(oldObj, newObj)) {
            if (isInit) {
                isModified = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public void saveInTransaction() {
        saveInTransaction(false);
    }

    @Override
    public void delInTransaction() {
        saveInTransaction(true);
    }

    private void saveInTransaction(boolean isDelete) {
        // An open savepoint means an outer call owns the transaction. This call only writes and
        // leaves commit or rollback to the owner.
        if (context.getSavepoint() != null) {
            saveOrDelete(isDelete);
        } else {
            Connection conn = context.getConnection();
            try {

                // JDBC forbids savepoints in auto-commit mode. The resulting SQLException goes to
                // the outer handler.
                Savepoint savepoint = conn.setSavepoint();
                // Publishing the savepoint makes saves called from hooks join this transaction
                // instead of committing on their own.
                context.setSavepoint(savepoint);

                try {
                    saveOrDelete(isDelete);

                    conn.releaseSavepoint(savepoint);
                    // The commit ends the connection's whole transaction, including earlier
                    // uncommitted work on the same connection.
                    conn.commit();

                } catch (Exception e) {
                    try {
                        // A failed rollback is ignored so that the original error is the one
                        // rethrown.
                        conn.rollback(savepoint);
                    } catch (Exception e1) {
                        // игнорируем
                    }
                    LOGGER.error(e.getMessage(), e);
                    throw new SystemException(e, "Ошибка записи данных :" + e.getMessage());
                }

            } catch (SQLException e) {

                LOGGER.error(e.getMessage(), e);
                throw SystemException.sqlException(e, conn);

            } finally {
                // The savepoint is cleared on every path so the next call starts its own
                // transaction.
                context.setSavepoint(null);
            }
        }
    }

    private void saveOrDelete(boolean isDelete) {
        if (isDelete) {
            delete();
        } else {
            save();
        }
    }

    private void delete() {
        objectDAO.delete(context.getConnection(), this);
        // A deleted object counts as neither new nor modified, so a later save writes nothing.
        isNew = false;
        isModified = false;
        isDeleted = true;
        afterDelete();
    }

    /**
     * Сохранение объекта (проверки, запись в БД)
     */
    protected void save() {
        // Validation fails before any database write. insert clears isModified, so a new object is
        // not also updated in the same save.
        validate();
        beforeSave();
        if (isNew) {
            insert();
            afterInsert();
        }
        if (isModified) {
            update();
            afterUpdate();
        }
        afterSave();
    }

    protected void afterInsert() {
    }

    protected void afterUpdate() {
    }

    protected void beforeSave() {
    }

    protected void afterSave() {
    }


    /**
     * Инициализация объекта данными из БД по идентификатору
     *
     * @param id идентификатор объекта
     */
    @Override
    public void init(Object id) {
        // isInit is set only after the DAO has loaded the row, so setters called during loading
        // leave the object unmodified.
        isNew = false;
        objectDAO.initDBObject(context.getConnection(), id, this);
        setId(id);
        isInit = true;
    }

    /**
     * Обновить данные объекта в БД
     */
    private void update() {
        objectDAO.update(context.getConnection(), this);
        isNew = false;
        isModified = false;
    }

    /**
     * Добавить данные объекта в БД
     */
    private void insert() {
        objectDAO.insert(context.getConnection(), this);
        isNew = false;
        isModified = false;
        isInit = true;
    }

    /**
     * Заново получить из БД состояние данного объекта, не возвращает признак того, что объект изменен
     */
    protected void reInit() {
        // Resetting isInit keeps reloaded values from counting as modifications.
        isInit = false;
        init(getId());
    }

    /**
     * После удаления данных объекта из БД
     */
    protected void afterDelete() {
    }

    /**
     * Получить идентификатор объекта в БД
     *
     * @return идентификатор объекта в БД
     */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    /**
     * Проверка существует ли объект в БД
     *
     * @param id идентификатор объекта
     * @return существует ли объект в БД
     */
    boolean isExists(Object id) {
        return objectDAO.isExists(context.getConnection(), id);
    }

    /**
     * Проверка ввденных значений объекта
     */
    private void validate() {
        Map<String, String> messages = checkFields();

        // A null or empty map means the object is valid.
        if (messages != null && !messages.isEmpty()) {
            throw new ValidationException(objectDAO.getMetaname(), messages);
        }
    }

    /**
     * Проверка ввденных значений объекта на пустые и ошибочные значения
     *
     * @return набор ошибок, ключ, наименование поля, значение текст ошибки
     */
    protected Map<String, String> checkFields() {
        return new HashMap<>();
    }

    public static class ValidationException extends UserException {
        private Map<String, String> errors;

        public ValidationException(String caption, Map<String, String> errors) {
            // The caption is not part of the text. The message joins the error texts with
            // newlines, so two errors give two lines.
            super(getMessage(caption, errors.values()));
            this.errors = errors;
        }

        private static String getMessage(String caption, Collection<String> errorMessages) {
            StringBuilder res = new StringBuilder();
            for (String s : errorMessages) {
                if (res.length() > 0) {
                    res.append("\n");
                }
                res.append(s);
            }
            return res.toString();
        }

    }
}
