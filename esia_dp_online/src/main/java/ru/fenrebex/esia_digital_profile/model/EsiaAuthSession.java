/*
 * Stored record of one ESIA authorisation, holding a session id, a request id and an auth code.
 * Each setter passes the old and new value to checkModified before assigning, so an edit made
 * after init marks the object for update on save. getFieldsForm returns the four stored fields in
 * a TreeMap ordered by their numeric positions, each writable and readable by default.
 */
package ru.fenrebex.esia_digital_profile.model;

import java.util.Map;
import java.util.TreeMap;

public class EsiaAuthSession extends BaseDataImpl {
    private String sessionId;
    private String requestId;
    private String authCode;

    @Override
    protected String getCaption() {
        // The null caption would only appear in a ValidationException. checkFields is not
        // overridden here, so validation has nothing to report.
        return null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        // The old value must be read before the assignment, otherwise the comparison would see
        // equal values.
        checkModified(this.sessionId, sessionId);
        this.sessionId = sessionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        checkModified(this.requestId, requestId);
        this.requestId = requestId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        checkModified(this.authCode, authCode);
        this.authCode = authCode;
    }

    @Override
    public Map<Integer, BaseDataField> getFieldsForm() {
        Map<Integer, BaseDataField> fields = new TreeMap<>();
        fields.put(1, new BaseDataField("sessionId"));
        fields.put(2, new BaseDataField("requestId"));
        fields.put(3, new BaseDataField("authCode"));
        fields.put(4, new BaseDataField("createDate"));
        return fields;
    }
}
