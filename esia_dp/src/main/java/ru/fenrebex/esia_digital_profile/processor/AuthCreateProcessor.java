/*
 * Starts an authentication session and returns a signed authorization URL for the browser. process
 * creates a new IsAuthSession inside a SystemCallVoid and builds the URL from configuration. It
 * returns JSON holding the session id plus either that url or error fields. The session is marked
 * AWAIT_AUTH_CODE on success or AUTH_ERROR on failure and is saved in both cases. Only when it
 * awaits the code is a TCPClient started and registered in TCPExchange.TCP_CLIENTS under the
 * session id.
 */
package ru.fenrebex.esia_digital_profile.processor;

import java.sql.SQLException;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.DPOError;
import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.ApplicationUtils;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.application.system.SystemCallVoid;
import ru.fenrebex.esia_digital_profile.exception.AuthCreateException;
import ru.fenrebex.esia_digital_profile.exception.EsiaException;
import ru.fenrebex.esia_digital_profile.exception.NotFoundFileException;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.esia_digital_profile.servlet.ServletUtils;
import ru.fenrebex.esia_digital_profile.signature.SignUtils;
import ru.fenrebex.esia_digital_profile.tcp_client_exchange.TCPClient;
import ru.fenrebex.esia_digital_profile.tcp_client_exchange.TCPExchange;
import ru.fenrebex.exception.SystemException;

/**
 * Процессор создающий сессию в ИС и возвращающий клиенту URL, для последующей передачи веб-браузеру.
 */
public class AuthCreateProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthCreateProcessor.class);

    private static final String V_RESP_TYPE = "code";
    private static final String P_RESP_TYPE = "response_type";
    private static final String P_PERMISSIONS = "permissions";
    private static final String P_ID = "id";
    private static final String P_URL = "url";

    public JsonObject process(final String sessionId, final String scenario) throws AuthCreateException {
        LOGGER.debug("AuthCreateProcessor start " + sessionId);

        final AppProperties properties = AppProperties.getInstance();

        // The id is added before any work, so it appears in the response on both the success path
        // and the error paths.
        JsonObjectBuilder builder = Json.createObjectBuilder().add(P_ID, sessionId);

        try {
            new SystemCallVoid(Application.getApplication()) {
                @Override
                protected void runVoid(Context con) throws SQLException, SystemException {

                    IsAuthSession authSession = DataObjetFactory.createNew(con, IsAuthSession.class);
                    authSession.setSessionId(sessionId);
                    authSession.setScenario(scenario);
                    try {
                        // A null scenario falls back to the PERM_DEFAULT permission set.
                        byte[] permission = ApplicationUtils.getPermissions(scenario != null ? scenario : "PERM_DEFAULT");

                        String urlService = properties.getStringProperty("authServiceURL");
                        String scopeVal = (String) properties.getProperty("scope", "openid");
                        String clientId = properties.getStringProperty("clientSystemId");
                        // Every <id> placeholder in the configured redirect URI becomes the
                        // session id, and that exact string is both signed and sent.
                        String redirectUrl = properties.getStringProperty("redirectUri").replaceAll("<id>", sessionId);
                        // The generated request id doubles as the state parameter and is part of
                        // the signed string.
                        String state = authSession.getRequestId();
                        String hash = properties.getStringProperty("ClientCertificateHash");

                        // A single formatted creation time is used both in the signed string and
                        // as the timestamp parameter, so the two always match.
                        String createDateStr = ApplicationUtils.URL_DATE_FORMAT.format(authSession.getCreateDate());

                        // цифровая подпись
                        final String dataToSign = clientId + scopeVal + createDateStr + state + redirectUrl;

                        final String signature = SignUtils.signData(dataToSign);

                        // Most parameters go through addUrlParam, starting from null.
                        // client_secret and permissions are instead appended as raw text, so the
                        // signature and the encoded permissions are inserted exactly as produced.
                        String data = ApplicationUtils.addUrlParam(null, "client_id", clientId);
                        data += "&" + "client_secret" + "=" + signature;
                        data = ApplicationUtils.addUrlParam(data, "redirect_uri", redirectUrl);
                        data = ApplicationUtils.addUrlParam(data, "scope", scopeVal);
                        data = ApplicationUtils.addUrlParam(data, P_RESP_TYPE, V_RESP_TYPE);
                        data = ApplicationUtils.addUrlParam(data, "state", state);
                        data = ApplicationUtils.addUrlParam(data, "timestamp", createDateStr);
                        // Encodes the permission bytes with the URL-safe Base64 alphabet, which
                        // uses - and _ in place of + and /; trailing = padding is still emitted.
                        data += "&" + P_PERMISSIONS + "=" +
                                new String(Base64.getUrlEncoder().encode(permission), "UTF-8");
                        data = ApplicationUtils.addUrlParam(data, "client_certificate_hash", hash);

                        LOGGER.debug("CreateSessionRequest data to sign: " + dataToSign);
                        LOGGER.debug("CreateSessionRequest signature base64 Url safe: " + signature);
                        LOGGER.debug("CreateSessionRequest x-www-form-urlencoded: " + data);
                        LOGGER.debug("CreateSessionRequest url: " + urlService + data);

                        builder.add(P_URL, urlService + data);
                        // The status moves to AWAIT_AUTH_CODE only after the url has been added,
                        // so a failure at any earlier step leaves the catch blocks to set
                        // AUTH_ERROR instead.
                        authSession.setStatusCode(StatusCode.AWAIT_AUTH_CODE.getCode());

                    } catch (NotFoundFileException e) {
                        LOGGER.error("NotFoundFileException ", e);
                        authSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                        // Removes the url in case it was added before the failure; the error
                        // fields are then merged into the same response next to id.
                        builder.remove(P_URL);
                        builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_403_DOCUMENT_NOT_FOUND, e));
                    } catch (EsiaException e) {
                        LOGGER.error("EsiaException ", e);
                        authSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                        builder.remove(P_URL);
                        builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_200_SYSTEM_ERROR, e));
                    } catch (Exception e) {
                        LOGGER.error("Непредвиденная ошибка отправки", e);
                        authSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                        builder.remove(P_URL);
                        builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_200_SYSTEM_ERROR, e));
                    }

                    // Saving happens on success and failure alike and before the TCP client
                    // starts. The client is started only when the status check finds
                    // AWAIT_AUTH_CODE.
                    authSession.saveInTransaction();
                    if (StatusCode.AWAIT_AUTH_CODE.getCode().equals(authSession.getStatusCode()))
                        startTCPClientExchange(sessionId);
                }
            }.execute();
        } catch (Exception e) {
            // Handles any exception thrown out of execute. The url is removed so the response then
            // carries only id and the error fields.
            LOGGER.error("Непредвиденная ошибка отправки", e);
            builder.remove(P_URL);
            builder.addAll(ServletUtils.getErrorStatus(DPOError.ERR_200_SYSTEM_ERROR, e));
        }

        LOGGER.debug("AuthCreateProcessor stop " + sessionId);

        return builder.build();
    }

    /**
     * Connects using host, port and timeout from configuration and is started before being put
     * into TCP_CLIENTS, so a failed start leaves no entry. Any Throwable, including errors, is
     * rethrown as a SystemException naming the session.
     */
    private void startTCPClientExchange(String sessionId) {
        try {
            final AppProperties prop = AppProperties.getInstance();
            TCPClient client = new TCPClient(
                    prop.getStringProperty("ConnectionHost"),
                    prop.getIntProperty("ConnectionPort"),
                    prop.getIntProperty("timeout"), sessionId);
            client.start();
            TCPExchange.TCP_CLIENTS.put(sessionId, client);
        } catch (Throwable e) {
            throw new SystemException(e, "Error sending tcp message sessionId = %s", sessionId);
        }
    }

}
