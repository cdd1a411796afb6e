/*
 * Reports the state of an existing authentication session as JSON. process loads the IsAuthSession
 * by the given session id inside a SystemCallVoid and writes its status code and name. It adds the
 * user id, identification token, expiry and token receive time only when each is set. A missing
 * session yields document-not-found error fields and any other failure yields system-error fields.
 * Unlike AuthCreateProcessor, the response carries no id field.
 */
package ru.fenrebex.esia_digital_profile.processor;

import java.sql.SQLException;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.DPOError;
import ru.fenrebex.esia_digital_profile.ApplicationUtils;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.application.system.SystemCallVoid;
import ru.fenrebex.esia_digital_profile.exception.NotFoundException;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.esia_digital_profile.servlet.ServletUtils;
import ru.fenrebex.exception.SystemException;

public class AuthStatusProcessor {
    /**
     * Key names written into the status response; renaming them changes the JSON the caller
     * receives.
     */
    public static final String P_STATUS_CODE = "Status_code";
    public static final String P_STATUS_NAME = "Status_name";
    public static final String P_OID = "oid";
    public static final String P_MARKER = "Marker";
    public static final String P_EXPIRE = "Expire";
    public static final String P_RECEIVE_TIME = "ReceiveTime";

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthStatusProcessor.class);

    public JsonObject process(final String sessionId) {
        LOGGER.debug("AuthStatusProcessor start " + sessionId);
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        try {
            new SystemCallVoid(Application.getApplication()) {
                @Override
                protected void runVoid(Context con) throws SQLException, SystemException {
                    try {
                        // The session id is the lookup key. A null result is turned into
                        // NotFoundException so it is reported with the not-found code rather than
                        // as a system error.
                        IsAuthSession isAuthSession = DataObjetFactory.getObject(con, IsAuthSession.class, sessionId);
                        if (isAuthSession == null)
                            throw new NotFoundException("Сеанс идентификации ИС не найден");

                        // A stored code that matches no constant gives null here, so the next line
                        // throws, and the general catch reports that as a system error.
                        StatusCode statusCode = StatusCode.getByCode(isAuthSession.getStatusCode());
                        builder.add(P_STATUS_CODE, statusCode.getCode());
                        builder.add(P_STATUS_NAME, statusCode.getName());
                        // Each optional field is written only when non-null, because
                        // JsonObjectBuilder.add throws on a null value.
                        if (isAuthSession.getEsiaUserId() != null)
                            builder.add(P_OID, isAuthSession.getEsiaUserId());
                        if (isAuthSession.getIdentificationToken() != null)
                            builder.add(P_MARKER, isAuthSession.getIdentificationToken());
                        if (isAuthSession.getTokenExpirationTime() != null)
                            builder.add(P_EXPIRE, isAuthSession.getTokenExpirationTime());
                        // Formatted with the same URL_DATE_FORMAT that AuthCreateProcessor uses
                        // for the timestamp parameter.
                        if (isAuthSession.getTokenTime() != null)
                            builder.add(P_RECEIVE_TIME, ApplicationUtils.URL_DATE_FORMAT.format(isAuthSession.getTokenTime()));
                    } catch (NotFoundException e) {
                        LOGGER.error("Error AuthStatusProcessor ", e);
                        // For not-found, this overload receives the error's string code and
                        // message explicitly.
                        builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_403_DOCUMENT_NOT_FOUND.getStringCode(),
                                DPOError.ERR_403_DOCUMENT_NOT_FOUND.getMessage(), e));
                    } catch (Exception e) {
                        LOGGER.error("Error AuthStatusProcessor ", e);
                        builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_200_SYSTEM_ERROR, e));
                    }
                }
            }.execute();
        } catch (Exception e) {
            // Handles exceptions thrown out of execute itself; any fields already added stay in
            // the response next to the error fields.
            LOGGER.error("Error AuthStatusProcessor ", e);
            builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_200_SYSTEM_ERROR, e));
        }
        LOGGER.debug("AuthStatusProcessor stop " + sessionId);
        return builder.build();
    }
}
