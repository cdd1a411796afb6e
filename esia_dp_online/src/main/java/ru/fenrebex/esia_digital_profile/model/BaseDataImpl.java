/*
 * Tracks the persistence state of a stored object with flags. init marks the object loaded and not
 * new, and subclass setters call checkModified, which flags a change only after init. save runs
 * validate, then beforeSave, then the insert or update branch chosen by those flags, then
 * afterSave. insert and update here only reset the flags, so subclasses add real work through the
 * hook methods. Validation gathers caption-to-message pairs from checkFields and throws
 * ValidationException when any exist.
 */
package ru.fenrebex.esia_digital_profile.model;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.fenrebex.exception.UserException;
import ru.fenrebex.utils.CompareUtil;
import ru.fenrebex.utils.StringUtils;

/*
 * Объект, набор данных которого хранится в бд.
 */
public abstract class BaseDataImpl implements BaseData, BaseDataForm {

    private static final String DEFAULT_SEQ_NAME = "SEQ_ID";

    /*Идентификатор*/
    private Object id;

    protected Timestamp createDate;

    /*true, если данные изменены*/
    private boolean isModified = false;

    /*true, если данные были прочитаны*/
    private boolean isInit = false;

    /*true, если данных объект новый, т.е. не существует в бд и должен быть добавлени */
    private boolean isNew = false;

    /*true, данные удаляются*/
    private boolean isDeleted = false;

    public Timestamp getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }

    /**
     * Данные прочитаны
     */
    public boolean isInit() {
        return isInit;
    }

    /**
     * Данные не существуют в БД
     */
    @Override
    public boolean isNew() {
        return isNew;
    }

    /**
     * Package-private so that only the factory in this package can mark a fresh instance as new.
     */
    void setNew(){
        this.isNew = true;
    }

    /**
     * Проверить поле на null
     */
    protected void checkField(Object field, String caption, Map<String, String> err)  {
        // Messages are keyed by caption, so two checks with the same caption leave only one
        // message.
        if (field == null){
            err.put(caption, fieldNotFilledMesg(caption));
        }
    }

    protected void checkFieldStr(final String field,final  String caption,final  Map<String, String> err)  {
        if (StringUtils.isEmpty(field)){
            err.put(caption, fieldNotFilledMesg(caption));
        }
    }

    protected String fieldNotFilledMesg(String caption){
        // For example, caption Name gives: - не заполнено поле "Name".
        return "- не заполнено поле \"" + caption + "\"";
    }

    protected String getSeqName() {
        return DEFAULT_SEQ_NAME;
    }

    protected boolean checkModified(Object oldObj, Object newObj){
        // Changes count only after init. An object from createNew has isInit false, so its setters
        // never set isModified. Equality is decided by CompareUtil.equals.
        if (!(CompareUtil.equals(oldObj, newObj)) && this.isInit) {
            this.isModified = true;
            return true;
        }
        return false;
    }

    /*сохранение данных объекта*/
    protected void save(){
        validate();
        beforeSave();
        // validate runs first, so a failing check throws before any hook or flag change.
        if (isNew) {
            insert();
            afterInsert();
        }
        // insert has already cleared isModified, so a new object takes only the insert branch in
        // one save call.
        if (isModified) {
            update();
            afterUpdate();
        }
        afterSave();
    }

    protected void afterInsert(){
    }

    protected void afterUpdate(){
    }

    protected void beforeSave(){
    }

    protected void afterSave(){
    }

    /*инициализация данных объекта по идентификатору*/
    @Override
    public void init(Object id) {
        // Marks the object as existing and loaded; subclasses that override init can fill their
        // fields from the id.
        this.isNew = false;
        this.setId(id);
        this.isInit = true;
    }

    private void update(){
        this.isNew = false;
        this.isModified = false;
    }

    private void insert(){
        this.isNew = false;
        this.isModified = false;
    }

    protected void reInit(){
        // isInit is cleared during the reload, so setter calls made inside init do not count as
        // modifications; init then sets the flag back to true.
        this.isInit = false;
        this.init(getId());
    }

    protected void afterDelete(){
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    private void validate(){
        Map<String, String> messages = checkFields();
        // A null or empty result from checkFields lets save continue.
        if(messages != null && !messages.isEmpty()){
           throw new ValidationException(getCaption(), messages);
        }
    }

    protected abstract String getCaption();

    protected Map<String, String> checkFields() {
        return new HashMap<>();
    }

    public static class ValidationException extends UserException {

        private Map<String, String> errors;

        public ValidationException(final String caption, Map<String, String> errors) {
            // The message joins the error texts in the map's iteration order, one per line. For
            // example, two errors "a" and "b" give "a\nb".
            super(getMessage(caption, errors.values()));
            this.errors = errors;
        }

        private static String getMessage(final String caption, final Collection<String> errorMessages) {
            StringBuilder res = new StringBuilder();
            Iterator<String> iterator = errorMessages.iterator();
            while (iterator.hasNext()){
                String s = iterator.next();
                if (res.length()>0){
                    res.append("\n");
                }
                res.append(s);
            }
            return res.toString();
        }

    }

}
