/*
 * Builds JSON bodies for servlet error replies from a DPOError, an EsiaException or a raw code and
 * message, and supplies an AnswerProcessor that relays a remote HTTP answer. Errors come in two
 * shapes: a flat object with code, description and message, or an object whose code and message
 * sit under errorStatusInfo. The methods are static and share only the key constants.
 */
package ru.fenrebex.esia_digital_profile.servlet;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

import ru.fenrebex.dpo.exception.DPOError;
import ru.fenrebex.esia_digital_profile.exception.EsiaException;
import ru.fenrebex.esia_digital_profile.exception.ExceptionUtils;
import ru.fenrebex.esia_digital_profile.exception.ImportEsiaException;
import ru.fenrebex.esia_digital_profile.sender.AnswerProcessor;

public class ServletUtils {

    public final static String P_CODE = "code";
    public final static String P_DESCRIPTION = "description";
    public final static String P_MESSAGE = "message";
    public final static String P_ERROR_STATUS_INFO = "errorStatusInfo";

    public static JsonObjectBuilder getError(DPOError error, Throwable e) {
        return Json.createObjectBuilder()
                .add(P_CODE, error.getStringCode())
                .add(P_DESCRIPTION, error.getMessage())
                .add(P_MESSAGE, ExceptionUtils.getExtendedExceptionMessage(e));
    }

    /**
     * The caller's bank code fills code, while the exception's own code moves to description.
     */
    public static JsonObjectBuilder getErrorEsia(String idBankCode, EsiaException e) {
        return Json.createObjectBuilder()
                .add(P_CODE, idBankCode)
                .add(P_DESCRIPTION, e.getCode())
                .add(P_MESSAGE, e.getMessage());
    }

    // errorStatusInfo
    public static JsonObjectBuilder getErrorStatus(DPOError error, Throwable e) {
        // Exception details are appended to the message only when error.isAddDesc() is true;
        // otherwise only the error's own message is sent.
        return Json.createObjectBuilder()
                .add(P_ERROR_STATUS_INFO, Json.createObjectBuilder()
                        .add(P_CODE, error.getStringCode())
                        .add(P_MESSAGE, error.isAddDesc() ? String.format("%s: %s", error.getMessage(), ExceptionUtils.getExtendedExceptionMessage(e)) : error.getMessage()).build());
    }


    /**
     * Unlike the DPOError overload, this one always appends the exception details, so msg
     * "Timeout" gives "Timeout: " followed by those details.
     */
    public static JsonObjectBuilder getErrorStatus(String code, String msg, Throwable e) {
        return Json.createObjectBuilder()
                .add(P_ERROR_STATUS_INFO, Json.createObjectBuilder()
                        .add(P_CODE, code)
                        .add(P_MESSAGE, String.format("%s: %s", msg, ExceptionUtils.getExtendedExceptionMessage(e)))
                        .build()
                );
    }

    public static AnswerProcessor getRedirectAnswerProcessor() {
        return httpCon ->
        {
            try {
                // This IOUtils.toString overload has no charset argument, so it decodes with the
                // platform default encoding.
                String answ =  IOUtils.toString(httpCon.getInputStream());
                String contentType = httpCon.getHeaderField("Content-Type");
                // The check ignores case, so "application/json; charset=UTF-8" gets the JSON media
                // type; a missing header gives a plain 200 with no media type set.
                Response.ResponseBuilder builder = contentType != null && contentType.toUpperCase().contains("JSON")
                        ? Response.ok(answ, MediaType.APPLICATION_JSON_TYPE)
                        : Response.ok(answ);
                return builder.build();
            }
            catch (Exception e)
            {
                // Read or build failures are wrapped in ImportEsiaException, so callers handle one
                // exception type.
                throw new ImportEsiaException( e, "Ошибка обработки ответа и переотправки");
            }
        };
    }
}
