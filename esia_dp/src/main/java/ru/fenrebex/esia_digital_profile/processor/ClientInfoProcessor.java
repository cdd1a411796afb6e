/*
 * Forwards a client's user-data request to the external user-data service, putting the ESIA user
 * id in place of the session id found in the incoming path. The session id is cut from the path
 * after '/pso/' or '/prns/'. The matching auth session is loaded inside a SystemCall, and an
 * expired access token is renewed through MarkerGetterProcessor and saved. The request is then
 * sent with a Bearer header. A failure at any stage becomes a JSON error status in the shared
 * builder, returned as an HTTP 200 response instead of the service answer.
 */
package ru.fenrebex.esia_digital_profile.processor;

import java.sql.SQLException;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.DPOError;
import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.application.system.SystemCall;
import ru.fenrebex.esia_digital_profile.exception.NotFoundException;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.esia_digital_profile.sender.HttpRequestProcessor;
import ru.fenrebex.esia_digital_profile.sender.MessageSender;
import ru.fenrebex.esia_digital_profile.servlet.ServletUtils;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.utils.StringUtils;

public class ClientInfoProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientInfoProcessor.class);

    /**
     * Returns the response built by the redirect answer processor when the call succeeds;
     * otherwise returns HTTP 200 with a JSON body holding the error status collected in builder.
     */
    public Response process(String url) {
        LOGGER.debug("ClientInfoProcessor start " + url);
        // Shared with the anonymous SystemCall below: its catch blocks add the error status here,
        // and the final ok response serializes it.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        try {
            int sessionIdStart, sessionIdEnd;
            String sessionId;
            // '/pso/' is checked before '/prns/', so a path containing both takes the id after
            // '/pso/'. Example: '/rs/pso/abc123/contacts' gives start 8, end 14 (the next '/'),
            // and sessionId 'abc123'.
            if (url.contains("/pso/")) {
                sessionIdStart = url.indexOf("/pso/") + "/pso/".length();
                sessionIdEnd = url.indexOf("/", sessionIdStart+1);
                // With no slash after the id, the id runs to the end of the path.
                if (sessionIdEnd < 0) sessionIdEnd = url.length();
                sessionId = url.substring(sessionIdStart, sessionIdEnd);
            } else if (url.contains("/prns/")) {
                sessionIdStart = url.indexOf("/prns/") + "/prns/".length();
                sessionIdEnd = url.indexOf("/", sessionIdStart+1);
                if (sessionIdEnd < 0) sessionIdEnd = url.length();
                sessionId = url.substring(sessionIdStart, sessionIdEnd);
            } else {
                throw new SystemException("Unknown format url: %s", url);
            }
            // An empty id, as in a path ending in '/pso/', is rejected before any lookup.
            if (StringUtils.isEmpty(sessionId)) {
                throw new SystemException("Session id not found. Url: " + url);
            }
            LOGGER.debug("ClientInfoProcessor sessionId found " + sessionId);
            // For the example path these parts are '/rs/pso/' and '/contacts'; they are later
            // joined around the ESIA user id in place of the session id.
            String urlBeforeSessionId = url.substring(0, sessionIdStart);
            String urlAfterSessionId = url.substring(sessionIdEnd);
            Response result = new SystemCall<Response>(Application.getApplication()) {
                @Override
                protected Response run(Context con) throws SQLException, SystemException {
                    try {
                        IsAuthSession isAuthSession = DataObjetFactory.getObject(con, IsAuthSession.class,
                                sessionId);
                        // Only a session whose authorization finished (AUTH_COMPLETE) may be used;
                        // a missing session, or one in any other state, is reported as
                        // ERR_403_DOCUMENT_NOT_FOUND.
                        if (isAuthSession == null || !StatusCode.AUTH_COMPLETE.getCode().equals(isAuthSession.getStatusCode())) {
                            throw new NotFoundException("Сеанс идентификации ИС не найден");
                        }
                        long currentMillis = System.currentTimeMillis();
                        // The expiration time is kept in seconds, hence the multiplication before
                        // comparing it with the millisecond clock.
                        if (isAuthSession.getTokenExpirationTime() * 1000L < currentMillis) {
                            // Refresh mode (isNew false) requests a new token for the known user.
                            // MarkerGetterProcessor reports failure only through the status code
                            // and does not save, so the session is saved here and its status
                            // checked again.
                            new MarkerGetterProcessor(isAuthSession, false).process();
                            isAuthSession.saveInTransaction();
                            if (!StatusCode.AUTH_COMPLETE.getCode().equals(isAuthSession.getStatusCode())) {
                                throw new SystemException("Ошибка обновления маркера доступа");
                            }
                        }
                        String urlService = AppProperties.getInstance().getStringProperty("userDataServiceURL");
                        // Drops one trailing slash so that a base ending in '/' joined with a path
                        // starting with '/' does not produce a double slash.
                        if (urlService.endsWith("/") && urlBeforeSessionId.startsWith("/")) {
                            urlService = urlService.substring(0, urlService.length() -1);
                        }
                        urlService += urlBeforeSessionId + isAuthSession.getEsiaUserId() + urlAfterSessionId;
                        String token = isAuthSession.getAccessToken();
                        // The captured token is set on the outgoing connection as Bearer
                        // authorization, together with JSON content and accept types.
                        HttpRequestProcessor requestProcessor = httpConn -> {
                            LOGGER.debug("Client info Authorization:Bearer header set");
                            httpConn.setRequestProperty("Authorization", "Bearer " + token);
                            httpConn.setRequestProperty("Content-Type", "application/json");
                            httpConn.setRequestProperty("Accept", "application/json");
                        };
                        MessageSender sender = new MessageSender(null, urlService,
                                "GET", requestProcessor);
                        return sender.sendMessage(ServletUtils.getRedirectAnswerProcessor());
                    } catch (NotFoundException e) {
                        // Errors inside the call are recorded in builder and null is returned, so
                        // process falls through to the JSON error response.
                        LOGGER.error("Error ClientInfoProcessor ", e);
                        builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_403_DOCUMENT_NOT_FOUND, e));
                    } catch (Exception e) {
                        LOGGER.error("Error ClientInfoProcessor ", e);
                        builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_200_SYSTEM_ERROR, e));
                    }
                    return null;
                }
            }.execute();
            // A null result means either that an error was recorded in builder or that the call
            // itself returned null; in the latter case the body is an empty JSON object.
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            // Catches URL-parsing errors and failures of the SystemCall itself, reporting them as
            // ERR_200_SYSTEM_ERROR.
            LOGGER.error("Error ClientInfoProcessor ", e);
            builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_200_SYSTEM_ERROR, e));
        } finally {
            LOGGER.debug("ClientInfoProcessor stop " + url);
        }
        return Response.ok(builder.build().toString(), MediaType.APPLICATION_JSON_TYPE).build();
    }
}
