/*
 * Exchanges an authorization code for ESIA tokens and checks the returned identity token,
 * recording the outcome on the given IsAuthSession. process builds a signed x-www-form-urlencoded
 * body and POSTs it to the marker service. Its response handler checks that the required fields
 * are present and stores the id and access tokens. validateMarker then parses the id token, stores
 * the user id and expiry, and checks issuer, audience and optionally the signature. Each failure
 * is caught and sets AUTH_ERROR rather than propagating, while success sets AUTH_COMPLETE. The
 * session is modified but not saved, so callers must persist it.
 */
package ru.fenrebex.esia_digital_profile.processor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.utils.Utils;
import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.ApplicationUtils;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.esia_digital_profile.sender.MessageSender;
import ru.fenrebex.esia_digital_profile.signature.KeyInfoContainer;
import ru.fenrebex.esia_digital_profile.signature.SignUtils;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.utils.DateUtilities;

public class MarkerGetterProcessor {

    /**
     * Scope prefix used when refreshing a token for an existing user; the ESIA user id is
     * appended, so a user id 123 gives 'prm_chg?oid=123'.
     */
    public static final String VAL_SCOPE_CHANGE = "prm_chg?oid=";

    public static final String P_GRANT_TYPE = "grant_type";
    public static final String VAL_GRANT_TYPE = "authorization_code";

    public static final String P_TOKEN_TYPE = "token_type";
    public static final String VAL_TOKEN_TYPE = "Bearer";

    public static final String P_CODE = "code";

    public static final String P_ID_TOKEN = "id_token";
    public static final String P_ACCESS_TOKEN = "access_token";

    public static final String P_EXPIRES_IN = "expires_in";

    private static final Logger LOGGER = LoggerFactory.getLogger(MarkerGetterProcessor.class);

    private final IsAuthSession isAuthSession;
    /**
     * True for a first authorization, which uses the configured scope; false for a refresh, which
     * uses the VAL_SCOPE_CHANGE scope.
     */
    private final boolean isNew;

    /**
     * The single-argument form is for a new authorization (isNew true).
     */
    public MarkerGetterProcessor(IsAuthSession isAuthSession) {
        this.isAuthSession = isAuthSession;
        this.isNew = true;
    }

    public MarkerGetterProcessor(IsAuthSession isAuthSession, boolean isNew) {
        this.isAuthSession = isAuthSession;
        this.isNew = isNew;
    }

    public void process() {
        LOGGER.debug("start MarkerGetterProcessor request sessionId =" + isAuthSession.getSessionId());
        AppProperties properties = AppProperties.getInstance();
        // The same instant is used for the signed timestamp and, once a response arrives, for the
        // session's token time.
        Date dateCreate = DateUtilities.currentTime();
        // A fresh random state is made for each request; it is both signed and sent.
        String state = Utils.getUUID();
        try {
            String urlService = properties.getStringProperty("markerServiceURL");
            // A new authorization uses the 'scope' property, falling back to 'openid' when it is
            // not set.
            String scopeVal = isNew ? (String)properties.getProperty("scope", "openid") : VAL_SCOPE_CHANGE + isAuthSession.getEsiaUserId();
            // Each '<id>' in the configured redirect URI is replaced by the session id, so
            // '/cb/<id>' with session S1 gives '/cb/S1'.
            String redirectUrl = properties.getStringProperty("redirectUri")
                    .replaceAll("<id>", isAuthSession.getSessionId());
            String clientId = properties.getStringProperty("clientSystemId");
            String hash = properties.getStringProperty("ClientCertificateHash");


            String createDateStr = ApplicationUtils.URL_DATE_FORMAT.format(dateCreate);


            String code = isAuthSession.getAuthCode();
            // The signed string is the plain concatenation, with no separators, of client id,
            // scope, timestamp, state, redirect URI and code in this order; the same values are
            // also sent below as separate form parameters.
            String dataToSign = clientId + scopeVal + createDateStr + state + redirectUrl + code;

            String signature = SignUtils.signData(dataToSign);
            String data = "client_id=" + URLEncoder.encode(clientId, "UTF-8");
            data = ApplicationUtils.addUrlParam(data, P_CODE, code);
            data = ApplicationUtils.addUrlParam(data, P_GRANT_TYPE, VAL_GRANT_TYPE);
            // The signature is appended as-is rather than through addUrlParam.
            data += "&client_secret=" + signature;
            data = ApplicationUtils.addUrlParam(data, "state", state);
            data = ApplicationUtils.addUrlParam(data, "redirect_uri", redirectUrl);
            data = ApplicationUtils.addUrlParam(data, "scope", scopeVal);
            data = ApplicationUtils.addUrlParam(data, "timestamp", createDateStr);
            data = ApplicationUtils.addUrlParam(data, P_TOKEN_TYPE, VAL_TOKEN_TYPE);
            data = ApplicationUtils.addUrlParam(data, "client_certificate_hash", hash);

            LOGGER.debug("CreateSessionRequest data to sign: " + dataToSign);
            LOGGER.debug("CreateSessionRequest signature base64 Url safe: " + signature);
            LOGGER.debug("CreateSessionRequest x-www-form-urlencoded: " + data);
            LOGGER.debug("CreateSessionRequest url: " + urlService);

            MessageSender sender = new MessageSender(data.getBytes("UTF-8"), urlService, "POST");
            // Response handler: any exception while reading, parsing or validating is caught here
            // and sets AUTH_ERROR, and the handler always returns null.
            sender.sendMessage(httpAnsCon -> {
                try {
                    LOGGER.debug("Marker sessionId =" + isAuthSession.getSessionId() + " marker response");

                    // The token time is set from the request instant as soon as any response
                    // arrives, even if later validation fails.
                    isAuthSession.setTokenTime(new Timestamp(dateCreate.getTime()));
                    byte[] answBytes = IOUtils.toByteArray(httpAnsCon.getInputStream());

                    LOGGER.debug("Marker answer bytes length =" + answBytes.length);
                    JsonObject jsonAnsw = Json.createReader(new ByteArrayInputStream(answBytes)).readObject();

                    validateEsiaResponse(jsonAnsw);

                    // The tokens are stored before validateMarker runs, so a session that fails
                    // validation keeps them but has status AUTH_ERROR.
                    isAuthSession.setIdentificationToken(jsonAnsw.getString(P_ID_TOKEN));
                    isAuthSession.setAccessToken(jsonAnsw.getString(P_ACCESS_TOKEN));

                    LOGGER.debug("Marker sessionId =" + isAuthSession.getSessionId() + " validate marker");

                    validateMarker(jsonAnsw, isAuthSession);
                    isAuthSession.setStatusCode(StatusCode.AUTH_COMPLETE.getCode());
                } catch (Exception e) {
                    LOGGER.error("Ошибка обработки маркера доступа ", e);
                    isAuthSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                }
                return null;
            });
        } catch (Exception e) {
            // Failures before or during sending (properties, signing, encoding, connection) land
            // here; the token time is set to the current time and the status to AUTH_ERROR.
            LOGGER.error("Непредвиденная ошибка получения маркера доступа", e);
            isAuthSession.setTokenTime(DateUtilities.currentTime());
            isAuthSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
        }
    }

    /**
     * Checks that each of the five fields is present; missing names are joined in list order, so a
     * response without state and expires_in gives 'Fields not found: expires_in, state'.
     */
    private void validateEsiaResponse(JsonObject response) {
        List<String> fields = Arrays.asList(P_ID_TOKEN, P_EXPIRES_IN, "state", P_TOKEN_TYPE, P_ACCESS_TOKEN);

        StringBuilder err = new StringBuilder();
        for (String field : fields) {
            if (response.get(field) == null) {
                if (err.length() > 0) {
                    err.append(", ");
                }
                err.append(field);
            }
        }
        if (err.length() > 0) {
            throw new SystemException(String.format("Validation exception. Fields not found: %s", err.toString()));
        }
    }

    /**
     * Splits the id token on '.' into header, payload and signature, and decodes each with the
     * URL-safe Base64 decoder. Checks then run in order: expiry, issuer, audience, and the
     * signature if enabled. A token with fewer than three parts, or with invalid Base64 or JSON,
     * throws, and the caller turns that into AUTH_ERROR.
     */
    private void validateMarker(JsonObject jsonAnsw, IsAuthSession isAuthSession) throws Exception {
        String marker = jsonAnsw.getString(P_ID_TOKEN);
        LOGGER.debug("Marker sessionId =" + isAuthSession.getSessionId() + ": " + marker);

        String[] parts = marker.split("\\.");
        String header = new String(Base64.getUrlDecoder().decode(parts[0]), "UTF-8");
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8");

        LOGGER.debug("Part1 sessionId =" + isAuthSession.getSessionId() + ": " + header);
        LOGGER.debug("Part2 sessionId =" + isAuthSession.getSessionId() + ": " + payload);

        // The signed bytes are the still-encoded header and payload joined by '.', exactly as they
        // appear in the token, not the decoded JSON.
        byte[] signedData;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            outputStream.write(parts[0].getBytes());
            outputStream.write(".".getBytes());
            outputStream.write(parts[1].getBytes());
            signedData = outputStream.toByteArray();
        }
        LOGGER.debug("SignedData sessionId =" + isAuthSession.getSessionId() + ": " + new String(signedData));

        byte[] signature = Base64.getUrlDecoder().decode(parts[2]);

        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + ": " + Base64.getEncoder().encodeToString(signature));

        JsonObject jsonHeader = Json.createReader(new StringReader(header)).readObject();

        // The alg value from the header is the algorithm passed to verifySignature.
        String alg = jsonHeader.getString("alg");

        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " alg: " + alg);

        JsonObject jsonPayload = Json.createReader(new StringReader(payload)).readObject();
        JsonObject urnEsiaSbj = jsonPayload.getJsonObject("urn:esia:sbj");
        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " urnEsiaSbj: " + urnEsiaSbj);

        // The user id is set only when the subject block has an oid, and it is stored as the text
        // form of the JSON value. A payload without 'urn:esia:sbj' leaves urnEsiaSbj null and this
        // check throws.
        if (urnEsiaSbj.get("urn:esia:sbj:oid") != null) {
            isAuthSession.setEsiaUserId(urnEsiaSbj.get("urn:esia:sbj:oid").toString());
        }
        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " EsiaUserId: " + isAuthSession.getEsiaUserId());

        // exp is in seconds: exp 1700 means 1,700,000 ms, and the token counts as expired once the
        // clock reaches that value.
        long seconds = jsonPayload.getJsonNumber("exp").longValue();
        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " exp: " + seconds);
        long currentMillis = System.currentTimeMillis();

        if (currentMillis >= seconds * 1000L) {
            throw new SystemException("Превышено времени прекращения действия маркера: " +
                    currentMillis + " vs " + seconds * 1000L);
        }
        // Stored in seconds; ClientInfoProcessor multiplies it by 1000 to decide when to refresh.
        isAuthSession.setTokenExpirationTime(seconds);
        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " interval ok ");

        // iss must exactly equal the 'mnemonic' property, and aud must exactly equal the
        // 'clientSystemId' property.
        String iss = jsonPayload.getString("iss");
        if (!AppProperties.getInstance().getStringProperty("mnemonic").equals(iss)) {
            throw new SystemException("Мнемоники ЕСИА не совпадает со значением настройки: "
                    + AppProperties.getInstance().getStringProperty("mnemonic") + " vs " + iss);
        }

        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " mnemonik ok ");
        String aud = jsonPayload.getString("aud");
        if (!AppProperties.getInstance().getStringProperty("clientSystemId").equals(aud)) {
            throw new SystemException("Идентификатор системы-клиента не совпадает со значением настройки: "
                    + AppProperties.getInstance().getStringProperty("clientSystemId") + " vs " + aud);
        }

        LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " aud ok ");

        // The signature is checked only when VerifySignature is Boolean TRUE; the CHECK key must
        // then have a container name, a cert store path and a PIN.
        if (Boolean.TRUE.equals(AppProperties.getInstance().getBooleanProperty("VerifySignature"))) {
            KeyInfoContainer esKey = AppProperties.getInstance().ES_KEYS.get("CHECK");
            if (esKey == null || esKey.getKeyContName() == null || esKey.getCertStorePath() == null || esKey.getCertStorePin() == null) {
                throw new SystemException("Некорректные настройки сертификата проверки подписи");
            }
            if (!SignUtils.verifySignature(alg, signature, signedData, esKey)) {
                throw new SystemException("Подпись маркера не верна");
            }
            LOGGER.debug("Signature sessionId =" + isAuthSession.getSessionId() + " signature ok ");
        }
    }
}
