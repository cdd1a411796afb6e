/*
 * Holds one identification and authentication session record and the hooks used to persist it.
 * Each setter passes the old and new values to checkModified before storing. The status is kept
 * twice: as the integer statusCode and as an AuthSessionStatus object looked up from that code.
 * initNew fills a fresh record with the NEW status, a generated request id, the current time and
 * zero attempts. newObjectDao supplies the DAO, getFieldsForm lists twelve field names in numbered
 * order, and saveInTransaction serializes saves across all instances.
 */
package ru.fenrebex.esia_digital_profile.model;

import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

import ru.fenrebex.dpo.utils.Utils;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.dao.AbstractDAO;
import ru.fenrebex.esia_digital_profile.dao.IsAuthSessionDAO;
import ru.fenrebex.utils.DateUtilities;

/**
 * Сессия идентификации и аутентификации(ИС)
 */
public class IsAuthSession extends BaseDataImpl {
    /**
     * Cached status object, kept in step with statusCode by both status setters and cleared when
     * setStatusCode receives null.
     */
    private AuthSessionStatus authSessionStatus = null;
    private String sessionId;
    private String requestId;
    private Integer statusCode;
    private Integer attemptsNumber;
    private String esiaSessionId;
    private String scenario;
    private String authCode;
    private String esiaUserId;
    private String identificationToken;
    private Long tokenExpirationTime;
    private Timestamp tokenTime;
    private String accessToken;

    public IsAuthSession(Context con) {
        super(con);
    }

    // authSessionStatus
    public AuthSessionStatus getAuthSessionStatus() {
        return authSessionStatus;
    }

    /**
     * Stores the object, then passes its code to setStatusCode, which records the change and
     * fetches the object again from the factory by that code. The argument must not be null,
     * because its code is read.
     */
    public void setAuthSessionStatus(AuthSessionStatus authSessionStatus) {
        this.authSessionStatus = authSessionStatus;
        setStatusCode(authSessionStatus.getStatusCode());
    }

    // sessionId
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        checkModified(this.sessionId, sessionId);
        this.sessionId = sessionId;
    }

    // scenario
    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        checkModified(this.scenario, scenario);
        this.scenario = scenario;
    }

    // requestId
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        checkModified(this.requestId, requestId);
        this.requestId = requestId;
    }

    // statusCode
    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * The status object is fetched again only when checkModified reports a change, so setting the
     * same code again keeps the current object, and a null code clears it. For example, going from
     * 1 to 2 loads the AuthSessionStatus keyed by 2.
     */
    public void setStatusCode(Integer statusCode) {
        if (checkModified(this.statusCode, statusCode)) {
            if (statusCode != null){
                authSessionStatus = DataObjetFactory.getObject(context, AuthSessionStatus.class, statusCode);
            }
            else authSessionStatus = null;
        }
        this.statusCode = statusCode;
    }

    // attemptsNumber
    public Integer getAttemptsNumber() {
        return attemptsNumber;
    }

    public void setAttemptsNumber(Integer attemptsNumber) {
        checkModified(this.attemptsNumber, attemptsNumber);
        this.attemptsNumber = attemptsNumber;
    }

    // esiaSessionId
    public String getEsiaSessionId() {
        return esiaSessionId;
    }

    public void setEsiaSessionId(String esiaSessionId) {
        checkModified(this.esiaSessionId, esiaSessionId);
        this.esiaSessionId = esiaSessionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        checkModified(this.accessToken, accessToken);
        this.accessToken = accessToken;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        checkModified(this.authCode, authCode);
        this.authCode = authCode;
    }

    public String getEsiaUserId() {
        return esiaUserId;
    }

    public void setEsiaUserId(String esiaUserId) {
        checkModified(this.esiaUserId, esiaUserId);
        this.esiaUserId = esiaUserId;
    }

    public String getIdentificationToken() {
        return identificationToken;
    }

    public void setIdentificationToken(String identificationToken) {
        checkModified(this.identificationToken, identificationToken);
        this.identificationToken = identificationToken;
    }

    public Long getTokenExpirationTime() {
        return tokenExpirationTime;
    }

    public void setTokenExpirationTime(Long tokenExpirationTime) {
        checkModified(this.tokenExpirationTime, tokenExpirationTime);
        this.tokenExpirationTime = tokenExpirationTime;
    }

    public Timestamp getTokenTime() {
        return tokenTime;
    }

    public void setTokenTime(Timestamp tokenTime) {
        checkModified(this.tokenTime, tokenTime);
        this.tokenTime = tokenTime;
    }

    /**
     * Sets defaults for a newly created session by assigning fields directly, so checkModified is
     * not called and authSessionStatus stays unset until a status setter runs. The generated
     * requestId later serves as the state parameter, and createDate becomes the signed timestamp.
     */
    @Override
    protected void initNew(Context con) {
        statusCode = StatusCode.NEW.getCode();
        requestId = Utils.getUUID();
        createDate = DateUtilities.currentTime();
        attemptsNumber = 0;
    }

    @Override
    protected AbstractDAO newObjectDao() {
        return new IsAuthSessionDAO<>();
    }

    /**
     * A TreeMap keeps iteration in key order 1 to 12; accessToken has no entry here.
     */
    @Override
    public Map<Integer, BaseDataField> getFieldsForm() {
        Map<Integer, BaseDataField> fields = new TreeMap<>();
        fields.put(1, new BaseDataField("sessionId"));
        fields.put(2, new BaseDataField("requestId"));
        fields.put(3, new BaseDataField("statusCode"));
        fields.put(4, new BaseDataField("attemptsNumber"));
        fields.put(5, new BaseDataField("esiaSessionId"));
        fields.put(6, new BaseDataField("createDate"));
        fields.put(7, new BaseDataField("scenario"));
        fields.put(8, new BaseDataField("authCode"));
        fields.put(9, new BaseDataField("esiaUserId"));
        fields.put(10, new BaseDataField("identificationToken"));
        fields.put(11, new BaseDataField("tokenExpirationTime"));
        fields.put(12, new BaseDataField("tokenTime"));

        return fields;
    }

    /**
     * Saves under the class-wide lock, so within this class loader at most one IsAuthSession save
     * runs at a time, whichever instance it belongs to.
     */
    @Override
    public void saveInTransaction() {
        synchronized (IsAuthSession.class) {
            super.saveInTransaction();
        }
    }
}
